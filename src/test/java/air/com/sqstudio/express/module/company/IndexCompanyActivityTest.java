/*
 * Tests of the company tab screen: the letter bar scrolling the list to a letter's section, the
 * courier dialog that dials or opens the courier's website, the bottom bar opening the other
 * screens, and exiting with back pressed twice. It reuses CompanyActivityTest.adapter to read
 * sections and rows.
 */
package air.com.sqstudio.express.module.company;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.courier.Courier;
import air.com.sqstudio.express.common.ui.list.PinnedHeaderListView;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics never end the list's scroll bar fade, so idleFor never returns
public class IndexCompanyActivityTest {
    private static IndexCompanyActivity start() {
        return Robolectric.buildActivity(IndexCompanyActivity.class).setup().get();
    }

    /**
     * Clicks a bottom-bar button and returns the short class name of the activity it started,
     * which is relative to the app package.
     */
    private static String next(IndexCompanyActivity a, int button) {
        a.findViewById(button).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    /**
     * The bar is split into 27 equal slots and the touch lands mid-slot: y = height × (letter +
     * 0.5) / 27, so letter 4 ("D") is at height × 4.5 / 27. Returns the list's first visible
     * position after the looper idles.
     */
    private static int touch(IndexCompanyActivity a, int action, int letter) { // ♥, A to Z: 27 letters
        View bar = a.findViewById(R.id.listview_myletter);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, bar.getHeight() * (letter + 0.5f) / 27, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return ((PinnedHeaderListView) a.findViewById(R.id.listview_content)).getFirstVisiblePosition();
    }

    @Test
    public void letterBarMovesTheListToTheLettersSection() {
        IndexCompanyActivity a = start();
        CompanyAdapter ad = CompanyActivityTest.adapter(a);
        // d is where the "D" section starts, found through the adapter's section titles.
        int d = ad.getPositionForSection(Arrays.asList(ad.getSections()).indexOf("D"));
        assertEquals(d, touch(a, MotionEvent.ACTION_DOWN, 4));
        assertEquals('D', ad.getCompany(d).initial);
        // Slot 9 is "I", which has no courier, so the list stays at "D". Slot 0, "♥", returns it
        // to the top.
        assertEquals(d, touch(a, MotionEvent.ACTION_MOVE, 9)); // I: no courier, the list stays
        assertEquals(0, touch(a, MotionEvent.ACTION_MOVE, 0));
    }

    @Test
    public void courierDialogDialsAndOpensTheWebSite() {
        IndexCompanyActivity a = start();
        PinnedHeaderListView list = (PinnedHeaderListView) a.findViewById(R.id.listview_content);
        Courier c = CompanyActivityTest.adapter(a).getCompany(0);
        // On each pass the dialog is reopened from row 0: the positive button must dial "tel:"
        // plus the courier's phone, and the neutral button must view its website.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL};
        String[][] want = {{Intent.ACTION_DIAL, "tel:" + c.phone}, {Intent.ACTION_VIEW, c.website}};
        for (int i = 0; i < 2; i++) {
            shadowOf(list).performItemClick(0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The intent is read from the application's shadow, since that is where the started
            // activity is recorded.
            Intent sent = shadowOf(App.getInstance()).getNextStartedActivity();
            assertEquals(want[i][0], sent.getAction());
            assertEquals(want[i][1], sent.getDataString());
        }
    }

    @Test
    public void bottomBarOpensTheScreensAndBackTwiceExits() {
        IndexCompanyActivity a = start();
        assertEquals(".module.input.IndexInputActivity", next(a, R.id.btn_category_query));
        assertEquals(".module.index.IndexActivity", next(a, R.id.btn_category_index));
        // The find button is hidden while the open-find setting is off. Once it is on, a freshly
        // started screen shows the button and opens FindActivity.
        assertEquals(View.GONE, a.findViewById(R.id.btn_category_find).getVisibility()); // find off in the settings
        App.getInstance().orderManager.getSettingsStore().otherSetting.setOpenFind(true);
        assertEquals(".module.find.FindActivity", next(start(), R.id.btn_category_find));
        // Clearing findEnabled on orderStats hides the button again although the setting is still
        // on, so both must allow it.
        App.getInstance().services.orderStats.findEnabled = false;
        assertEquals(View.GONE, start().findViewById(R.id.btn_category_find).getVisibility());

        a.onBackPressed();
        assertEquals(a.getString(R.string.tips_next_click_exit), ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the 2-second window, so the next press only shows the tip again (2 toasts
        // in total); a press inside the new window finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onBackPressed(); // too late: only the tip again
        assertFalse(a.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
