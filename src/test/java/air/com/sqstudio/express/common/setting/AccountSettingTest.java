/*
 * Checks AccountSetting in three ways. update posts one EventBus event per change and keeps the
 * time left bound to an encrypted timeKey. checkExpired resets only a paid state whose end has
 * passed. loadLimits picks the discount prices only inside the discount window. The test class
 * subscribes to EventBus itself and records event types through onEvent.
 */
package air.com.sqstudio.express.common.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.util.AesHexCrypto;
import air.com.sqstudio.express.module.account.ScoreAccountActivity;
import air.com.sqstudio.express.module.account.ScoreAccountActivityTest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = ScoreAccountActivityTest.KeyedApp.class)
public class AccountSettingTest {
    private final List<String> events = new ArrayList<>();

    /**
     * EventBus finds this handler by its onEvent name on register, and it records each type in
     * arrival order.
     */
    public void onEvent(AccountEvent e) {
        events.add(e.getType());
    }

    @Test
    public void updatePostsOneEventAndKeepsTheTimeUnderTheKey() throws Exception {
        AccountSetting s = new AccountSetting();
        EventBus.getDefault().register(this);
        // Three calls give two events: the test expects a mode change to post only MODE_CHANGED
        // even when the time changes too, and a time-only change to post TIME_CHANGED.
        s.update(0, 0);
        s.update(1, 5000);
        s.update(1, 6000);
        EventBus.getDefault().unregister(this);
        assertEquals(Arrays.asList(AccountEvent.MODE_CHANGED, AccountEvent.TIME_CHANGED), events);
        AccountSetting copy = new AccountSetting();
        copy.load(s.serialize());
        assertEquals(6000, copy.getTimeLeft());
        // With timeKey replaced by the time encrypted under a different key, the loaded time is 0,
        // so the time survives only with a matching timeKey.
        copy.load(s.serialize().replaceAll("\"timeKey\":\"\\w+\"", "\"timeKey\":\"" + AesHexCrypto.encrypt("other", "6000") + "\""));
        assertEquals(0, copy.getTimeLeft());
    }

    @Test
    public void checkExpiredResetsOnlyAnExpiredPaidAccount() {
        ScoreAccountActivity activity = Robolectric.buildActivity(ScoreAccountActivity.class).setup().get();
        AccountSetting s = WaybillManager.getInstance().getSettingsStore().accountSetting;
        long now = System.currentTimeMillis();
        // An end a minute ahead is not expired, so state 3 stays.
        s.update(3, now + 60000);
        s.checkExpired(activity);
        assertEquals(3, s.getState());
        // An end one millisecond in the past resets the state to 0 and shows a dialog on the
        // activity.
        s.update(3, now - 1);
        s.checkExpired(activity);
        assertEquals(0, s.getState());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadLimitsTakesTheDiscountOnlyInItsWindow() {
        AccountSetting s = new AccountSetting();
        // Full prices are 700 and 2000; the discount of 500 and 1500 runs from timeBegin to a
        // timeEnd filled in per case.
        String limits = "{\"week\":700,\"month\":2000,\"isDiscount\":true,\"discount\":"
                + "{\"timeBegin\":\"2000-01-01 00:00:00\",\"timeEnd\":\"%s\",\"week\":500,\"month\":1500}}";
        s.loadLimits(String.format(limits, "2099-01-01 00:00:00"));
        assertEquals(500, s.getWeekLimit());
        assertEquals(1500, s.getMonthLimit());
        // A window that has already ended falls back to the full prices.
        s.loadLimits(String.format(limits, "2001-01-01 00:00:00"));
        assertEquals(700, s.getWeekLimit());
        assertEquals(2000, s.getMonthLimit());
        // A body without month or discount leaves the limits at 800 and 3000 rather than taking
        // its week of 700.
        s.loadLimits("{\"week\":700}");
        assertEquals(800, s.getWeekLimit());
        assertEquals(3000, s.getMonthLimit());
    }
}
