/*
 * Holds the account's mode (state), a speed score, weekly and monthly limits and an expiry time,
 * persisted as JSON through load and serialize. The expiry is stored only as timeKey, an AES-hex
 * ciphertext keyed by the app key, and is decrypted into timeLeft on load. update changes mode and
 * time, sets dirty and posts an AccountEvent on the EventBus. checkExpired uses update to drop an
 * expired paid account to mode 0 and then save it. loadLimits overrides the limits from a separate
 * JSON config.
 */
package air.com.sqstudio.express.common.setting;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.constants.ApiConstants.AccountType;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.util.AesHexCrypto;
import air.com.sqstudio.express.common.util.CommonUtils;
import air.com.sqstudio.express.common.util.StringUtils;
import air.com.sqstudio.express.module.account.AccountIndexActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSetting extends Setting {
    /**
     * Used as an index into modes and compared with AccountType codes; getModeName needs it within
     * 0..3.
     */
    private int state = 0;
    private String timeKey = "";
    /**
     * Compared with App.now() in checkExpired, so it acts as an expiry time; it is persisted only
     * through timeKey.
     */
    private long timeLeft = 0;

    private int speedScore = 0;

    /**
     * Used until load or loadLimits sets them; loadLimits falls back to the same 800 and 3000.
     */
    private int weekLimit = 800;
    private int monthLimit = 3000;

    /**
     * Order matters: getModeName looks the label up by state, so index 0 must stay NORMAL.
     */
    private AccountType[] modes = new AccountType[]{
            AccountType.NORMAL,
            AccountType.EXP,
            AccountType.SCORE,
            AccountType.PAY
    };


    @Override
    public void load(String data) {
        super.load(data);
        if (!StringUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                // Keys are read in order, so a missing key keeps the values parsed before it and
                // leaves the later ones, including the limits, as they were.
                state = json.getInt("state");
                speedScore = json.getInt("speedScore");
                this.timeKey = json.getString("timeKey");
                // Must follow the timeKey read, since it turns that ciphertext into timeLeft.
                loadTimeLeft();
                weekLimit = json.getInt("week");
                monthLimit = json.getInt("month");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        App.logDebug(" ---------->>  account : " + data);
    }

    public String serialize() {
        super.serialize();
        String data = "";
        try {
            JSONObject json = new JSONObject();
            json.put("state", state);
            json.put("speedScore", speedScore);
            json.put("timeKey", timeKey);
            json.put("week", weekLimit);
            json.put("month", monthLimit);
            data = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private String encryptTime(long time) throws Exception {
        return AesHexCrypto.encrypt(App.getInstance().getAppKey(), time + "");
    }

    /**
     * An empty key, or any decrypt or number-parse failure, yields 0, which checkExpired treats as
     * already expired.
     */
    private void loadTimeLeft() {
        if (!StringUtils.isEmpty(this.timeKey)) {
            try {
                String data = AesHexCrypto.decrypt(App.getInstance().getAppKey(), this.timeKey);
                this.timeLeft = Long.parseLong(data);
            } catch (Exception e) {
                this.timeLeft=0;
            }
        } else {
            this.timeLeft=0;
        }
    }

    public boolean isPaid() {
        // Any state other than NORMAL's code counts as paid.
        return this.state != AccountType.NORMAL.getCode();
    }

    public String getModeName() {
        return modes[state].getLabel();
    }


    /**
     * Example: if state goes from 0 to 2 and the time also changes, both fields update but only
     * MODE_CHANGED is posted. TIME_CHANGED is posted only when the mode stays the same.
     */
    public void update(int state, long timeLeft) {
        boolean modeChange = false;
        boolean timeChange =false;
        if (this.state != state) {
            this.state = state;
            dirty = true;
            modeChange=true;
        }
        if (this.timeLeft != timeLeft) {
            this.timeLeft = timeLeft;
            try {
                timeKey = encryptTime(timeLeft);
            } catch (Exception e) {
            	// On encryption failure a toast shows the error and timeKey keeps its previous
            	// ciphertext, while timeLeft and dirty are still updated.
            	e.printStackTrace();
                App.showToast(String.format(App.getInstance().getString(R.string.tips_save_account_time_fail), e.getMessage()));
            }
            dirty = true;
            timeChange=true;
        }

        if(modeChange){
            EventBus.getDefault().post(new AccountEvent(AccountEvent.MODE_CHANGED));
        }else if(timeChange){
            EventBus.getDefault().post(new AccountEvent(AccountEvent.TIME_CHANGED));
        }
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    /***
     * 检查是否过期
     */
    public void checkExpired(final Activity activity) {
        if (isPaid()) {
            // The time is passed back unchanged, so update changes only the mode and posts
            // MODE_CHANGED.
            if (getTimeLeft() <= App.getInstance().now()) {
                this.update(0, getTimeLeft());
                App.logDebug(activity.getString(R.string.tips_account_expired));
                WaybillManager.getInstance().saveAccount();
                // On the account screen only a toast is shown; elsewhere a non-cancelable dialog
                // offers to open that screen.
                if(!(activity instanceof  AccountIndexActivity)) {
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.alert_title_account_expire))
                            .setMessage(activity.getString(R.string.alert_msg_account_expire)).setPositiveButton(activity.getString(R.string.alert_btn_continue_acc_time_now),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(new Intent(activity, AccountIndexActivity.class));
                                }
                            }).setNegativeButton(App.getInstance().getString(R.string.alert_btn_cancel), null).setCancelable(false).show();
                }else{
                    App.showToast(activity.getString(R.string.tips_account_expired));
                }
            }
        }
    }

    public int getSpeedScore() {
        return speedScore;
    }

    public void setSpeedScore(int speedScore) {
        if (this.speedScore != speedScore) {
            this.speedScore = speedScore;
            dirty = true;
        }
    }

    public void loadLimits(String data) {
        App.logDebug("account -------- >>>    :  " + data);
        // Empty input falls back to the base limits with no discount.
        if (StringUtils.isEmpty(data)) {
            data = "{\"week\":800,\"month\":3000,\"isDiscount\":false}";
        }
        try {
            JSONObject json = new JSONObject(data);
            weekLimit = json.getInt("week");
            monthLimit = json.getInt("month");
            boolean discount = json.getBoolean("isDiscount");
            if (discount) {
                JSONObject discountJson = json.getJSONObject("discount");
                Date timeBegin = CommonUtils.parseDate(discountJson.getString("timeBegin"));
                Date timeEnd = CommonUtils.parseDate(discountJson.getString("timeEnd"));
                long now = App.getInstance().now();

                // Discount limits apply only while now is strictly between timeBegin and timeEnd;
                // a null date keeps the base limits.
                if (null != timeBegin && null != timeEnd &&
                        timeBegin.getTime() < now && timeEnd.getTime() > now) {
                    weekLimit = discountJson.getInt("week");
                    monthLimit = discountJson.getInt("month");
                }
            }

        } catch (JSONException e) {
            // Any parse error, even after the base limits were read, resets both to 800 and 3000.
            e.printStackTrace();
            weekLimit = 800;
            monthLimit = 3000;
        }

    }

    public int getWeekLimit() {
        return weekLimit;
    }

    public int getMonthLimit() {
        return monthLimit;
    }

    public int getState() {
        return state;
    }
}
