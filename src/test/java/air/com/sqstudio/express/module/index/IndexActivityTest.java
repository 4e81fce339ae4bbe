/*
 * Tests of the main waybill list: the section spinner, tapping a row to requery or open its
 * details, the long-press and swipe menus (copy, dial, delete, restore, delete for good),
 * debounced search with filters, the navigation drawer signed out and signed in, the top banner,
 * and exiting with back pressed twice. Waybills are seeded by add() into both WaybillManager and
 * ExpressDatabase before start() builds the activity. The controller is kept so that start() and
 * the @After method destroy the previous activity, leaving at most one alive. The h1000dp
 * qualifier gives a tall screen so the seeded rows and the count line below them are laid out as
 * child views.
 */
package air.com.sqstudio.express.module.index;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.StandIn;
import air.com.sqstudio.express.ads.AppServices;
import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.bmob.ServerUserBean;
import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.setting.OtherSetting;
import air.com.sqstudio.express.module.about.AboutActivity;
import air.com.sqstudio.express.module.about.HelpActivity;
import air.com.sqstudio.express.module.account.AccountIndexActivity;
import air.com.sqstudio.express.module.account.LoginActivity;
import air.com.sqstudio.express.module.company.CompanyActivity;
import air.com.sqstudio.express.module.detail.DetailActivity;
import air.com.sqstudio.express.module.setting.SettingActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The waybill list, its menus, search, drawer, banner and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class IndexActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<IndexActivity> controller;

    @Before
    public void signedOut() {
        // Logging out before each test makes every test start signed out, as the drawer checks
        // expect.
        BmobAccountManager.getInstance().logout();
    }

    @After
    public void destroy() {
        // The controller is null when a test never called start().
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * With a status, the waybill is fed signed JSON holding one message, so its row shows "at "
     * plus the number. A null status leaves it without traces, which the tap test treats as stale.
     * Its key joins the company code and the number, for example "zhongtongZT200002".
     */
    static Waybill add(String number, String company, String status, boolean deleted) {
        Waybill w = Waybill.create(number, company);
        if (status != null) w.updateFromSignedJson("{\"data\":{\"status\":\"" + status
                + "\",\"messages\":[{\"time\":\"2026-12-14 09:12\",\"context\":\"at " + number + "\"}]}}", number, company);
        w.setDeleted(deleted);
        WaybillManager.getInstance().add(w);
        ExpressDatabase.getInstance().writeOrder(w, true);
        return w;
    }

    IndexActivity start() {
        destroy();
        // setup() runs create through resume; the 500 ms idle lets posted loading finish before
        // rows are read.
        controller = Robolectric.buildActivity(IndexActivity.class).setup();
        idle(500);
        return controller.get();
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Only shown views count. Each TextView adds its text and a "|", depth-first, giving strings
     * such as "圆通速递|YT100003|at YT100003|".
     */
    static String texts(View v) {
        if (!v.isShown()) return "";
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static String shown(Activity a) {
        return texts(a.findViewById(R.id.container));
    }

    static ListView list(IndexActivity a) {
        return (ListView) a.findViewById(R.id.listview_content);
    }

    /**
     * Spinner index 0 is all waybills and index 3 is the recycle bin, as the empty-tip checks
     * show.
     */
    static void section(IndexActivity a, int i) {
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(i);
        idle(500);
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Holding the touch for 1000 ms of main-looper time passes the long-press timeout. The latest
     * AlertDialog is then the row's menu.
     */
    static AlertDialog longPress(IndexActivity a, int row) {
        View v = list(a).getChildAt(row);
        float y = v.getTop() + v.getHeight() / 2f;
        touch(list(a), MotionEvent.ACTION_DOWN, 50, y);
        idle(1000);
        touch(list(a), MotionEvent.ACTION_UP, 50, y);
        idle(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Swipes the row open, then taps its menu fromRight pixels from the right edge. */
    static void swipeTap(IndexActivity a, int row, int fromRight) {
        // The row is dragged left from 10 px to 200 px inside the right edge to open its buttons.
        // The tests tap 45 px in for the rightmost button and 135 px in for the one before it.
        ListView l = list(a);
        View v = l.getChildAt(row);
        float w = l.getWidth(), y = v.getTop() + v.getHeight() / 2f;
        touch(l, MotionEvent.ACTION_DOWN, w - 10, y);
        touch(l, MotionEvent.ACTION_MOVE, w - 40, y);
        touch(l, MotionEvent.ACTION_MOVE, w - 200, y);
        touch(l, MotionEvent.ACTION_UP, w - 200, y);
        touch(l, MotionEvent.ACTION_DOWN, w - fromRight, y);
        touch(l, MotionEvent.ACTION_UP, w - fromRight, y);
        idle(100);
    }

    static String header(IndexActivity a) {
        return ((TextView) a.findViewById(R.id.list_header_text)).getText().toString();
    }

    /**
     * Reads the database again rather than the in-memory list, so the checks prove the change was
     * written; returns null when no stored waybill has the key.
     */
    static Waybill stored(Waybill w) {
        for (Waybill s : ExpressDatabase.getInstance().getAllOrders()) if (s.getKey().equals(w.getKey())) return s;
        return null;
    }

    static OtherSetting settings() {
        return WaybillManager.getInstance().getSettingsStore().otherSetting;
    }

    static void confirm() {
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(100);
    }

    @Test
    public void sectionsListRowsWithCountMarksAndEmptyTip() {
        Waybill noted = add("SF100001", "shunfeng", "运输中", false);
        noted.setNote("gift");
        noted.setModified(true);
        add("ZT100002", "zhongtong", "运输中", false);
        add("YT100003", "yuantong", "运输中", false);
        add("SF100004", "shunfeng", "已签收", false);
        IndexActivity a = start();
        String s = shown(a);
        // The note and the modified marker come before the number on its row, and the header
        // counts all 4 waybills.
        assertTrue(s, s.contains("gift|" + a.getString(R.string.txt_order_modified) + "|SF100001|at SF100001|")
                && s.contains("圆通速递|YT100003|at YT100003|") && s.contains("全部：4个快递"));
        section(a, 1);
        assertEquals(ApiConstants.ORDER_TYPE_NAMES[1] + "：3个快递", header(a));
        section(a, 2);
        View row = list(a).getChildAt(0);
        // The signed waybill's row shows the status icon and the courier's own icon resource.
        assertTrue(texts(row).contains("SF100004") && row.findViewById(R.id.img_icon_status).isShown());
        assertEquals(R.drawable.icon_company_shunfeng,
                shadowOf(((ImageView) row.findViewById(R.id.img_icon_company)).getDrawable()).getCreatedFromResId());
        section(a, 3);
        assertEquals(a.getString(R.string.txt_empty_tips_recyle) + "|", shown(a));
    }

    @Test
    public void tapRequeriesStaleWaybillThenOpensDetail() throws Exception {
        // The server data holds a trace for SF200001 only, which is the waybill added below
        // without a status.
        HttpServer server = StandIn.start(StandIn.dataDir(tmp.getRoot(), "[{\"number\":\"SF200001\",\"company\":\"shunfeng\","
                + "\"status\":\"运输中\",\"traces\":[{\"time\":\"2026-12-14 09:12:00\",\"context\":\"收件\"}]}]", null));
        try {
            Waybill stale = add("SF200001", "shunfeng", null, false);
            add("ZT200002", "zhongtong", "运输中", false);
            IndexActivity a = start();
            ListView l = list(a);
            // Row order is not fixed, so the stale waybill's row is looked up.
            int row = l.getAdapter().getItem(0) == stale ? 0 : 1;
            l.performItemClick(l.getChildAt(row), row, row);
            // The stale waybill is requeried first and details open only once the query finishes.
            // The fetched trace then appears in the waybill itself.
            StandIn.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(DetailActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(stale.getKey(), i.getBundleExtra("bundle").getString("params"));
            assertEquals("收件", stale.getTraces().get(0).getContext());
            // A waybill that already has a status opens details at once, with its key as the
            // "params" extra.
            l.performItemClick(l.getChildAt(1 - row), 1 - row, 1 - row);
            assertEquals("zhongtongZT200002", shadowOf(a).getNextStartedActivity().getBundleExtra("bundle").getString("params"));
            idle(100);
            // After the tap, the company icon's parent has the divider colour as its background.
            assertEquals(a.getResources().getColor(R.color.color_line_divider), ((ColorDrawable) ((View) l.getChildAt(1 - row)
                    .findViewById(R.id.img_icon_company).getParent()).getBackground()).getColor());
            // The count line below the rows opens nothing.
            float y = l.getChildAt(2).getTop() + 5;
            touch(l, MotionEvent.ACTION_DOWN, 50, y);
            touch(l, MotionEvent.ACTION_UP, 50, y);
            idle(500);
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void longPressMenuCopiesAndDialsAskingOnlyWhileTheSettingIsOn() {
        Waybill w = add("SF300001", "shunfeng", "运输中", false);
        IndexActivity a = start();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Menu item 0 copies the company name and number, item 1 copies describe(), and item 2
        // dials after a confirmation while the call setting is on.
        shadowOf(longPress(a, 0)).clickOnItem(0);
        assertEquals("顺丰 SF300001", cm.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(longPress(a, 0)).clickOnItem(1);
        assertEquals(w.describe(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(longPress(a, 0)).clickOnItem(2);
        confirm();
        Intent dial = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:95338", dial.getDataString());
        // With the call setting off, item 2 dials without asking.
        settings().setCallOn(false);
        shadowOf(longPress(a, 0)).clickOnItem(2);
        assertEquals("tel:95338", shadowOf(a.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void deleteAsksOnlyWhenTheSettingSaysSo() {
        add("SF400001", "shunfeng", "运输中", false);
        add("ZT400002", "zhongtong", "运输中", false);
        IndexActivity a = start();
        Waybill first = (Waybill) list(a).getAdapter().getItem(0), second = (Waybill) list(a).getAdapter().getItem(1);
        // With delete confirmation on, item 3 marks nothing until confirmed; then the waybill is
        // deleted both in memory and in the database.
        settings().setDeleteOn(true);
        shadowOf(longPress(a, 0)).clickOnItem(3);
        assertFalse(first.isDeleted());
        confirm();
        assertTrue(first.isDeleted() && stored(first).isDeleted());
        settings().setDeleteOn(false);
        // With the setting off, the swipe menu's rightmost button deletes at once, leaving the
        // list empty.
        swipeTap(a, 0, 45);
        assertTrue(second.isDeleted() && stored(second).isDeleted());
        assertEquals(a.getString(R.string.txt_empty_tips_all) + "|", shown(a));
    }

    @Test
    public void swipeMenuOpensMoreAndRestoresFromBin() {
        add("SF600001", "shunfeng", "运输中", false);
        Waybill w = add("ZT600002", "zhongtong", "运输中", true);
        IndexActivity a = start();
        // The second swipe button opens a menu with 4 items.
        swipeTap(a, 0, 135);
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        section(a, 3);
        // In the bin, the rightmost swipe button restores the waybill, after a confirmation while
        // the revert setting is on.
        settings().setRevertOn(true);
        swipeTap(a, 0, 45);
        assertTrue(w.isDeleted());
        confirm();
        assertFalse(w.isDeleted() || stored(w).isDeleted());
        assertEquals(a.getString(R.string.txt_empty_tips_recyle) + "|", shown(a));
    }

    @Test
    public void binMenuDeletesForGoodAndEmpties() {
        add("SF700001", "shunfeng", "已签收", true);
        add("ZT700002", "zhongtong", "运输中", true);
        add("YD700003", "yunda", "运输中", true);
        IndexActivity a = start();
        section(a, 3);
        assertEquals("回收站：3个快递（保留7天）", header(a));
        AlertDialog menu = longPress(a, 0);
        // The bin's long-press menu has 5 items. Item 3 deletes one waybill for good, from both
        // the manager and the database, and item 4 empties the bin.
        assertEquals(5, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(3);
        confirm();
        assertEquals(2, WaybillManager.getInstance().size());
        assertEquals(2, ExpressDatabase.getInstance().getAllOrders().size());
        shadowOf(longPress(a, 0)).clickOnItem(4);
        confirm();
        assertEquals(0, WaybillManager.getInstance().size() + ExpressDatabase.getInstance().getAllOrders().size());
        assertEquals(a.getString(R.string.txt_empty_tips_recyle) + "|", shown(a));
    }

    /** NATIVE: under LEGACY graphics Interpolator.timeToValues never ends the list's scrollbar fade: endless frames. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchDebouncesFiltersAndRestores() {
        add("SF500001", "shunfeng", "运输中", false);
        add("SF500002", "shunfeng", "已签收", false);
        add("ZT500003", "zhongtong", "运输中", false);
        // This fourth waybill is created two days old (172800000 ms) and goes into the manager
        // only.
        WaybillManager.getInstance().add(Waybill.createWithTime("SF500004", "shunfeng", System.currentTimeMillis() - 172800000L));
        App.firstRun = false;
        IndexActivity a = start();
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        assertTrue(item.isVisible());
        item.expandActionView();
        idle(500);
        // Opening search with no query shows all 4 waybills.
        assertEquals("找到4个快递", header(a));
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("shunfeng", false);
        // The filter waits: 300 ms after the query nothing has changed, and by 500 ms the 3
        // shunfeng waybills are shown.
        idle(300);
        assertEquals("找到4个快递", header(a));
        idle(200);
        assertEquals("找到3个快递", header(a));
        int[] boxes = {R.id.btn_search_role_nochecked, R.id.btn_search_role_today, R.id.btn_search_role_percision};
        String[] found = {"找到2个快递", "找到2个快递", a.getString(R.string.txt_search_result_empty)};
        // Each filter box is switched on, checked, then switched off again, so every check starts
        // from the 3 query matches.
        for (int i = 0; i < 3; i++) {
            a.findViewById(boxes[i]).performClick();
            idle(500);
            assertEquals(found[i], header(a));
            a.findViewById(boxes[i]).performClick();
            idle(500);
        }
        // Collapsing search restores the section header and hides the filter panel.
        item.collapseActionView();
        idle(500);
        assertEquals("全部：4个快递", header(a));
        assertFalse(a.findViewById(R.id.ly_search_filter).isShown());
    }

    @Test
    public void drawerSignedOutOpensEntriesAboutAndHelp() {
        IndexActivity a = start();
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
        assertEquals("您还未登录", ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_big_title)).getText().toString());
        // The account badge and the toolbar both show the count 1 while signed out.
        assertEquals("1", ((TextView) nav.getMenu().findItem(R.id.nav_account).getActionView().findViewById(R.id.msg_badge)).getText().toString());
        assertTrue(texts(a.findViewById(R.id.toolbar)).contains("1|"));
        assertEquals("V1.5.2 © DemoSoft.example", nav.getMenu().findItem(R.id.nav_version).getTitle().toString());
        int[] ids = {R.id.nav_account, R.id.nav_company, R.id.nav_settings, R.id.nav_share, R.id.nav_vualuate, R.id.nav_about};
        // Each drawer entry is triggered and the intent it started is collected for the checks
        // below.
        Intent[] next = new Intent[ids.length];
        for (int i = 0; i < ids.length; i++) {
            nav.getMenu().performIdentifierAction(ids[i], 0);
            next[i] = shadowOf(a).getNextStartedActivity();
        }
        Class<?>[] opened = {LoginActivity.class, CompanyActivity.class, SettingActivity.class};
        for (int i = 0; i < 3; i++) assertEquals(opened[i].getName(), next[i].getComponent().getClassName());
        // Share starts a chooser whose wrapped intent carries the app name and slogan. Rating
        // opens the market page and marks the user as having evaluated.
        assertEquals(a.getString(R.string.app_name) + ": " + a.getString(R.string.app_slogan),
                ((Intent) next[3].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=air.com.sqstudio.express", next[4].getDataString());
        assertTrue(ExpressDatabase.getInstance().getUserInfo().selfInfo.getEvaluated());
        Activity about = Robolectric.buildActivity(AboutActivity.class, next[5]).setup().get();
        assertTrue(texts(about.getWindow().getDecorView()).contains("快递查询|" + a.getString(R.string.app_slogan) + "|版本 1.5.2|"));
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_help, 0);
        Activity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(texts(help.getWindow().getDecorView()).contains(a.getString(R.string.txt_help_content)));
    }

    @Test
    public void drawerSignedInShowsUserAndOpensAccount() {
        ServerUserBean user = new ServerUserBean();
        // nanoTime makes the username unique to each run. The sign-up listener is empty; the
        // drawer checks below read the signed-in user.
        user.setUsername("index" + System.nanoTime());
        user.setPassword("pw");
        user.setAccountKey("pw");
        user.setNickName("Tester");
        user.setAccountType(ApiConstants.AccountType.EXP.getCode());
        user.setAccountToDate(new BmobDate(new Date(System.currentTimeMillis() + 86400000L)));
        user.signUp(new SaveListener<ServerUserBean>() {
            public void done(ServerUserBean u, BmobException e) {
            }
        });
        try {
            IndexActivity a = start();
            NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
            assertEquals("Tester", ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_big_title)).getText().toString());
            assertEquals(ApiConstants.AccountType.EXP.getLabel() + ": " + user.getAccountToDate().getDate(),
                    ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_sub_title)).getText().toString());
            // When signed in, the drawer header shows the nickname and account type with its end
            // date, and btn_nav is not shown.
            assertFalse(a.findViewById(R.id.btn_nav).isShown());
            nav.getMenu().performIdentifierAction(R.id.nav_account, 0);
            assertEquals(AccountIndexActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Logs out even when an assertion fails, so later tests start signed out.
            BmobAccountManager.getInstance().logout();
        }
    }

    @Test
    public void bannerTapRunsActionAndCloseRemembersId() throws Exception {
        IndexActivity a = start();
        assertTrue(texts(a.findViewById(R.id.ly_top)).contains("欢迎使用快递查询"));
        // Closing the banner hides it and stores its id "1", so a restarted screen keeps it
        // hidden.
        a.findViewById(R.id.btn_close).performClick();
        assertFalse(a.findViewById(R.id.ly_top).isShown());
        assertTrue(ExpressDatabase.getInstance().getUserInfo().selfInfo.hasTopMsg("1"));
        assertFalse(start().findViewById(R.id.ly_top).isShown());
        ((JSONObject) ReflectionHelpers.getField(AppServices.getInstance().orderStats, "config")).put("topMessage",
                new JSONObject("{msgId:'2',content:'go',opt:3,optParams:'http://example.com/',clickAction:2}"));
        a = start();
        a.findViewById(R.id.ly_top_banner).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/", view.getDataString());
        assertTrue(ExpressDatabase.getInstance().getUserInfo().selfInfo.hasTopMsg("2"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        IndexActivity a = start();
        // Pressing back twice within the window finishes both this screen and the separately built
        // About activity.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        a.onBackPressed();
        assertEquals(a.getString(R.string.tips_next_click_exit), ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the 2-second window, so the next press only shows the tip again.
        idle(2100);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing() && about.isFinishing());
    }
}
