/*
 * Exercises the VIP purchase page for a user just signed up through the cn.bmob client. It covers
 * the price labels with and without a running discount, a pay press refused for lack of a key, and
 * the result handler for paid and failed answers. Because the key check stops the pay flow, the
 * tests feed the handler directly with a PayTask answer, preset through setNextResultForTest when
 * needed. They then query the ServerPayBean records for the user to see what was saved.
 */
package air.com.sqstudio.express.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.ads.AppServices;
import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.bmob.ServerPayBean;
import air.com.sqstudio.express.common.bmob.ServerUserBean;
import air.com.sqstudio.express.common.util.CommonUtils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OpenVIPActivityTest {
    /**
     * Set by open for each test: the page under test and the account it acts for.
     */
    private OpenVIPActivity activity;
    private ServerUserBean user;

    /** The account manager is a singleton: a user left signed in would be the next test's. */
    @After
    public void logOut() {
        BmobAccountManager.getInstance().logout();
    }

    /** A new user opens the page. */
    private void open() {
        BmobAccountManager.getInstance().logout();
        ServerUserBean bean = new ServerUserBean();
        // nanoTime keeps the username unique across tests.
        bean.setUsername("vip" + System.nanoTime());
        // Starts as type 0; after a paid answer the type is expected to be 3.
        bean.setAccountType(0);
        bean.signUp(new SaveListener<ServerUserBean>() {
            public void done(ServerUserBean u, BmobException e) {}
        });
        // Idles so the sign-up completes and its user is current before the page reads it.
        shadowOf(Looper.getMainLooper()).idle();
        activity = Robolectric.buildActivity(OpenVIPActivity.class).setup().get();
        user = BmobAccountManager.getInstance().getCurrentUser();
    }

    /** The new user picks the week and presses pay: the key check refuses. */
    private void openAndPay() {
        open();
        // Without a discount, the week label shows 0.01 as the first-payment price next to the
        // 0.88 full price.
        assertEquals("0.01 元/周  (原价0.88元,首充低至1分)", text(R.id.rb_week));
        assertEquals("1.98 元/月22.88 元/年 （+送2个月）", text(R.id.rb_month) + text(R.id.rb_year));
        activity.findViewById(R.id.rb_week).performClick();
        activity.findViewById(R.id.btn_open_vip).performClick();
        // No pay key is loaded, so the press ends in this toast.
        assertEquals("未获取到支付Key", ShadowToast.getTextOfLatestToast());
    }

    /** Past the check: the billing answer goes to the result handler, as startPay's thread sends it. */
    private void payAnswer() throws Exception {
        Handler handler = ReflectionHelpers.getField(activity, "payHandler");
        // Message code 1 carries payV2's result map; the order string is empty because no real
        // order is built.
        handler.obtainMessage(1, new PayTask(activity).payV2("", true)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<ServerPayBean> payRecords() {
        final List<ServerPayBean> out = new ArrayList<>();
        BmobQuery<ServerPayBean> query = new BmobQuery<>();
        query.addWhereEqualTo("UserObjectId", user.getObjectId());
        query.findObjects(new FindListener<ServerPayBean>() {
            public void done(List<ServerPayBean> list, BmobException e) {
                out.addAll(list);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    @Test
    public void paidAnswerSavesRecordAndOpensVip() throws Exception {
        openAndPay();
        // With resultStatus 9000 the handler saves a record and opens VIP, as the asserts below
        // show.
        PayTask.setNextResultForTest(Collections.singletonMap("resultStatus", "9000"));
        payAnswer();
        List<ServerPayBean> records = payRecords();
        assertEquals(1, records.size());
        assertEquals(0.01, records.get(0).getMoney(), 0);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.WEEK_OF_YEAR, 1);
        long toDate = CommonUtils.parseDate(records.get(0).getToDate().getDate()).getTime();
        // The week bought ends one week from now, within 5 seconds of this run.
        assertTrue(Math.abs(toDate - end.getTimeInMillis()) < 5000);
        assertEquals(3, (int) user.getAccountType());
        assertEquals(records.get(0).getToDate(), user.getAccountToDate());
        // After a payment, the week label drops the first-payment offer and shows 0.88.
        assertEquals("0.88 元/周", text(R.id.rb_week));
        assertEquals("付费帐户: " + records.get(0).getToDate().getDate(), text(R.id.tv_sub_title));
    }

    @Test
    public void aRunningDiscountShowsItsPrices() throws Exception {
        // The shared config object is edited in place, and open reads the discount from it.
        JSONObject config = ReflectionHelpers.getField(AppServices.getInstance().orderStats, "config");
        JSONObject pay = config.getJSONObject("new_bmob_pay");
        pay.put("isDiscount", true);
        JSONObject discount = pay.getJSONObject("discount");
        discount.put("timeEnd", "2099-01-01 00:00:00");
        open();
        assertEquals("0.01 元/周  (原价0.68元,首充低至1分)", text(R.id.rb_week));
        assertEquals("1.58 元/月18.88 元/年 （+送2个月）", text(R.id.rb_month) + text(R.id.rb_year));
        // A timeEnd that has already passed switches the discount off, so the full prices return.
        discount.put("timeEnd", "2017-01-31 23:59:59");
        open();
        assertEquals("1.98 元/月22.88 元/年 （+送2个月）", text(R.id.rb_month) + text(R.id.rb_year));
    }

    @Test
    public void unpaidAnswerChangesNothing() throws Exception {
        openAndPay();
        // With no preset result, the answer from payV2 is one the handler treats as failed.
        payAnswer();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(user.isVip());
        assertTrue(payRecords().isEmpty());
    }
}
