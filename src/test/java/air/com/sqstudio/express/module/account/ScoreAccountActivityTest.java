/*
 * Robolectric tests of the score account screen: its labels and score at start, the rules for
 * activating encrypted experience codes, and exchanging score for a paid period. Each test calls
 * open(), which builds the activity and keeps the AccountSetting held by WaybillManager, so the
 * assertions read the same object the activity changes. Tests that need a working key run under
 * KeyedApp, whose key is the one code() encrypts with, so activateExpCode can decrypt. The first
 * test runs on the plain App and checks the behaviour when no key is available.
 */
package air.com.sqstudio.express.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.AccountSetting;
import air.com.sqstudio.express.common.util.AesHexCrypto;
import air.com.sqstudio.express.common.util.CommonUtils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScoreAccountActivityTest {
    /** The test's own key; App gives none. */
    public static class KeyedApp extends App {
        /**
         * Must return the same literal that code() passes to AesHexCrypto.encrypt; if the two
         * differed, every code built by the tests would fail to decrypt.
         */
        @Override
        public String getAppKey() {
            return "test-key";
        }
    }

    private ScoreAccountActivity activity;
    private AccountSetting account;

    private void open() {
        // setup() runs the activity through create, start and resume, so its views are filled in
        // before any text is read.
        activity = Robolectric.buildActivity(ScoreAccountActivity.class).setup().get();
        account = WaybillManager.getInstance().getSettingsStore().accountSetting;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks exchange, confirms the first dialog's positive button, then idles the main looper so
     * any posted follow-up runs. It returns whichever dialog is latest after that, for example the
     * insufficient-score dialog.
     */
    private AlertDialog exchange() {
        activity.findViewById(R.id.btn_exchange).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Encrypts the plain code with the KeyedApp key and checks the toast it produces, so it only
     * makes sense in tests run under KeyedApp.
     */
    private void code(String plain, String toast) throws Exception {
        activity.activateExpCode(AesHexCrypto.encrypt("test-key", plain));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithKeyChecksInForceAndCopiesLog() {
        open();
        assertEquals("800积分兑换1周", text(R.id.rb_week));
        assertEquals("3000积分兑换1个月", text(R.id.rb_month));
        assertEquals("当前积分：0", text(R.id.tv_score));
        // With no key, the exchange click and the activation attempt each show a toast, which is
        // why the count below is 2.
        activity.findViewById(R.id.btn_exchange).performClick();
        activity.activateExpCode("0123456789abcdef");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("获取应用Key失败", ShadowToast.getTextOfLatestToast());
        assertFalse(account.isPaid());
        // The log menu puts a Base64-encoded log on the clipboard. The check decodes it and
        // requires it to start with the serialized account plus a newline and to contain the "apc
        // :110" line.
        shadowOf(activity).clickMenuItem(R.id.action_log);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String log = new String(Base64.decode(cm.getPrimaryClip().getItemAt(0).getText().toString(), Base64.DEFAULT));
        assertTrue(log, log.startsWith(account.serialize() + "\n") && log.contains("\napc :110\n"));
    }

    @Test
    @Config(application = KeyedApp.class)
    public void expCodeRules() throws Exception {
        open();
        // ANDROID_ID is set to "dev1" so type-2 codes bound to "dev1" pass the device check and
        // one bound to "other" fails.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        long now = System.currentTimeMillis();
        // A type-1 code carries an absolute expiry time. One second in the past is rejected as
        // expired and leaves the account unpaid.
        code("1|" + (now - 1000), "体验码已过期");
        assertFalse(account.isPaid());
        // Expiry 100000 ms ahead activates the code, puts the account in state 1 and switches the
        // title to the experience-account text.
        code("1|" + (now + 100000), "激活成功");
        assertEquals(1, account.getState());
        assertEquals("您是体验帐户", text(R.id.tv_big_title));
        // A type-1 code ending at now+50000 is refused because the current expiry, now+100000, is
        // later.
        code("1|" + (now + 50000), "当前帐户到期更晚，体验码未生效");
        code("2|60000|other", "设备验证失败");
        // A type-2 code carries a duration and a device id. It extends the current expiry:
        // now+100000 plus 60000 gives now+160000, as checked below.
        code("2|60000|dev1", "激活成功");
        assertEquals(now + 160000, account.getTimeLeft());
        assertEquals("到期时间：" + CommonUtils.formatDate(new Date(now + 160000)), text(R.id.tv_sub_title));
        // With a key present, a string that does not decrypt to a valid code gives the
        // invalid-code toast instead of the key-failure toast.
        activity.activateExpCode("0123456789abcdef");
        assertEquals("体验码无效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(application = KeyedApp.class)
    public void exchangeNeedsEnoughScore() {
        open();
        // The score starts at 0, so the exchange ends in the insufficient-score dialog and the
        // account stays unpaid.
        AlertDialog noScore = exchange();
        assertEquals("积分不足，先去赚取积分吧。", ((TextView) noScore.findViewById(android.R.id.message)).getText().toString());
        assertFalse(account.isPaid());
        // A SCORE_UPDATED event carrying 1000 raises the shown score above the 800 a week costs.
        EventBus.getDefault().post(new AccountEvent(AccountEvent.SCORE_UPDATED, 1000));
        activity.findViewById(R.id.rb_week).performClick();
        // The expected expiry is taken before the exchange; the 5000 ms tolerance at the end
        // absorbs the time between the two clock reads.
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DATE, 7);
        exchange();
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        // A successful exchange sets state 2 and records 800, the week's price, as the speed
        // score.
        assertEquals(2, account.getState());
        assertEquals(800, account.getSpeedScore());
        assertTrue(Math.abs(account.getTimeLeft() - week.getTimeInMillis()) < 5000);
    }
}
