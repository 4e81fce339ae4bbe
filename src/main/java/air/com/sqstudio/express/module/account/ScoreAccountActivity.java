/*
 * Shows the local account status and lets the user extend it either by spending earned score or by
 * entering a code. The score balance is queried from monitorStats, and each SCORE_UPDATED event
 * sets maxScore, which caps what can be exchanged. The exchange dialog computes a new end date
 * from the current one, or from now, and exchangeScore spends the score and calls extendAccount,
 * which updates accountInfo and saves it. Code activation decrypts the entered code with the app
 * key into '|'-separated fields that either set the end date or add to it. The menu can also copy
 * a Base64 log of the settings and order counts to the clipboard.
 */
package air.com.sqstudio.express.module.account;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.ads.AppServices;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.AccountSetting;
import air.com.sqstudio.express.common.setting.SettingStore;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.util.AesHexCrypto;
import air.com.sqstudio.express.common.util.CommonUtils;
import air.com.sqstudio.express.common.util.NativeBridge;
import air.com.sqstudio.express.common.util.StringUtils;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 积分兑换账户
 */
public class ScoreAccountActivity extends AppActivity implements View.OnClickListener {
    /**
     * Local account settings shared through WaybillManager's settings store. Changes made on this
     * screen go through extendAccount so they are saved.
     */
    private AccountSetting accountInfo;
    /**
     * The score from the last SCORE_UPDATED event. It stays 0 until the first report and after a
     * failed one, and any exchange cost above it is refused.
     */
    private int maxScore;
    private TextView scoreText;
    private TextView titleText, subTitleText;
    private ImageView iconView;
    private RadioButton weekRadio;
    /**
     * Set by the sync button so that only a query the user asked for shows the success toast. The
     * query started in onCreate stays silent.
     */
    private boolean syncRequested;
    /**
     * While this is true, the exchange button only shows a device-time warning.
     */
    public boolean deviceTimeAbnormal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_score);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.btn_score).setOnClickListener(this);
        scoreText = (TextView) findViewById(R.id.tv_score);
        titleText = (TextView) findViewById(R.id.tv_big_title);
        subTitleText = (TextView) findViewById(R.id.tv_sub_title);
        iconView = (ImageView) findViewById(R.id.img_icon_company);
        findViewById(R.id.btn_score_sync).setOnClickListener(this);
        findViewById(R.id.btn_exchange).setOnClickListener(this);
        RadioButton monthRadio = (RadioButton) findViewById(R.id.rb_month);
        weekRadio = (RadioButton) findViewById(R.id.rb_week);
        accountInfo = WaybillManager.getInstance().getSettingsStore().accountSetting;

        String typeInfo = AppServices.getInstance().orderStats.getConfigValue("new_account");
        // The week and month score costs come from the new_account config value, and the radio
        // labels show them.
        accountInfo.loadLimits(typeInfo);

        weekRadio.setText(String.format(getString(R.string.txt_score_price_week), accountInfo.getWeekLimit()));
        monthRadio.setText(String.format(getString(R.string.txt_score_price_month), accountInfo.getMonthLimit()));
        // This registration pairs with the unregister in onDestroy. The score query below reports
        // back through this subscription as SCORE_UPDATED.
        EventBus.getDefault().register(this);
        // 查询积分
        AppServices.getInstance().monitorStats.queryScore(this);
        // 刷新账户界面
        refreshAccountView();
    }

    private void refreshAccountView() {
        if (accountInfo.isPaid()) {
            // getTimeLeft is treated as an absolute time in milliseconds and shown as the end
            // date.
            String time = CommonUtils.formatDate(new Date(accountInfo.getTimeLeft()));
            titleText.setText(String.format(getString(R.string.txt_account_you_are), accountInfo.getModeName()));
            subTitleText.setText(getString(R.string.txt_outime) + time);
            iconView.setImageResource(R.drawable.icon_company_shunfeng);
        } else {
            titleText.setText(R.string.txt_you_no_account);
            subTitleText.setText(R.string.txt_account_rights);
            iconView.setImageResource(R.drawable.nav_icon_top_help);
        }
    }

    private void showExpCodeDialog() {
        final EditText input = (EditText) getLayoutInflater().inflate(R.layout.tools_input_text, null);
        input.setHint(R.string.alert_title_exp_code);
        final String deviceId = CommonUtils.getAndroidId();
        new AlertDialog.Builder(ScoreAccountActivity.this).setTitle(getString(R.string.title_exp_code))
                .setMessage(getString(R.string.alert_msg_exp_code) + deviceId)
                .setPositiveButton(getString(R.string.alert_btn_active_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = input.getText().toString().trim();
                        // Codes of 10 characters or fewer after trimming are rejected before any
                        // decrypting.
                        if (StringUtils.isEmpty(code) || code.length() <= 10) {
                            App.showToast(getString(R.string.tips_exp_code_wrong));
                        } else {
                            activateExpCode(code);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.alert_btn_cancel), null)
                .setView(input)
                .setNeutralButton(getString(R.string.alert_btn_copy_id), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtils.copyToClipboard(deviceId);
                        App.showToast(getString(R.string.tips_copy_id_suc));
                    }
                })
                .show();
    }

    /**
     * Decrypts the code with the app key and splits the text on '|': field 0 is the type and field
     * 1 is a number. Type 1 treats the number as an absolute end time in milliseconds and applies
     * it only if it is later than now and later than any current end. Type 2 needs field 2 to
     * equal this device's id and adds the number as a duration, so a current end T plus D gives T
     * + D, or now plus D when there is no account.
     */
    public void activateExpCode(final String code) {
        String msg = "";
        String serverUrl = App.getInstance().getAppKey();
        if (StringUtils.isEmpty(serverUrl)) {
            msg = getString(R.string.get_app_key_fail);
        } else {
            HashMap<String, String> params = new HashMap<>();
            String deviceId = CommonUtils.getAndroidId();
            try {
                String plainText = AesHexCrypto.decrypt(serverUrl, code);
                String[] datas = plainText.split("\\|");
                String type = datas[0];
                params.put("type", type);
                long time = Long.valueOf(datas[1]);
                App.logDebug("decode : " + plainText + " type:" + type);
                if (type.equals("1")) {
                    if (time > App.getInstance().now()) {
                        if (!accountInfo.isPaid()) { //没有账户
                            extendAccount(ApiConstants.AccountType.EXP.getCode(), time);
                            msg = getString(R.string.tips_active_suc);
                        } else {
                            if (accountInfo.getTimeLeft() < time) { // 旧账户更早到期
                                extendAccount(ApiConstants.AccountType.EXP.getCode(), time);
                                msg = getString(R.string.tips_active_suc);
                            } else {
                                msg = getString(R.string.tips_exp_code_no_effect);
                            }
                        }
                    } else {
                        msg = getString(R.string.tips_exp_code_expire);
                    }
                } else if (type.equals("2")) {
                    if (deviceId.equals(datas[2])) {
                        Calendar calendar = Calendar.getInstance();
                        if (accountInfo.isPaid()) {
                            calendar.setTimeInMillis(accountInfo.getTimeLeft());
                        }
                        // The calendar starts at the current time and moves to the current end
                        // only for paid accounts, so the duration is added to whichever is in
                        // force.
                        time = calendar.getTime().getTime() + time;
                        extendAccount(ApiConstants.AccountType.EXP.getCode(), time);
                        msg = getString(R.string.tips_active_suc);
                    } else {
                        msg = getString(R.string.tips_phone_verify_fail);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = getString(R.string.tips_exp_code_illegal);
            }
            // The attempt is reported with the device id, token, code and outcome, whether it
            // worked or not. An unknown type leaves msg empty, so the user sees no toast.
            params.put("deviceId", deviceId);
            params.put("token", AppServices.getInstance().orderStats.getToken());
            params.put("msg", msg);
            params.put("code", code);
            AppServices.getInstance().orderStats.onEvent(this, "exp_code", params);
        }
        if (!StringUtils.isEmpty(msg))
            App.showToast(msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_sign) {
            App.showToast(getString(R.string.tips_coming_soon));
        } else if (item.getItemId() == R.id.action_code) {
            showExpCodeDialog();
        } else if (item.getItemId() == R.id.action_log) {
            sendLog();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Joins the four serialized settings, the device id, a native code, the token and the order
     * counts line by line, then copies the Base64 form to the clipboard. The DEFAULT flag wraps
     * the encoded text into lines.
     */
    private void sendLog() {
        SettingStore settingStore = WaybillManager.getInstance().getSettingsStore();
        String logText = "";
        logText += settingStore.accountSetting.serialize();
        logText += "\n";
        logText += settingStore.selfInfo.serialize();
        logText += "\n";
        logText += settingStore.otherSetting.serialize();
        logText += "\n";
        logText += settingStore.traceSetting.serialize();
        logText += "\n";
        logText += "id :" + CommonUtils.getAndroidId();
        logText += "\n";
        logText += "apc :110" + NativeBridge.getInstance().getCode();
        logText += "\n";
        logText += "token :" + AppServices.getInstance().orderStats.getToken();
        logText += "\n";
        logText += "all_order_count :" + WaybillManager.getInstance().size();
        logText += "\n";
        logText += "ing_order_count :" + WaybillManager.getInstance().getOrders(ApiConstants.OrderStatus.ING).size();
        logText += "\n";
        logText += "checked_order_count :" + WaybillManager.getInstance().getOrders(ApiConstants.OrderStatus.COMPLETE).size();
        logText = Base64.encodeToString(logText.getBytes(), Base64.DEFAULT);
        CommonUtils.copyToClipboard(logText);
        App.showToast(getString(R.string.tips_copy_log_suc));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_score) {
            AppServices.getInstance().monitorStats.showScoreWall(this);
        } else if (v.getId() == R.id.btn_score_sync) {
            syncRequested = true;
            AppServices.getInstance().monitorStats.queryScore(this);
        } else if (v.getId() == R.id.btn_exchange) {
            if (deviceTimeAbnormal) {
                App.showToast(getString(R.string.tips_device_time_exception));
            } else {
                String serverUrl = App.getInstance().getAppKey();
                if (StringUtils.isEmpty(serverUrl)) {
                    App.showToast(getString(R.string.get_app_key_fail));
                } else {
                    showExchangeDialog();
                }
            }
        } else {
            App.showToast(getString(R.string.tips_coming_soon));
        }
    }

    private void showExchangeDialog() {
        // Month is the default, and the week radio switches both the cost and the added time. Paid
        // accounts extend from their current end and others from now, so an end T with week picked
        // gives T plus 7 days.
        int score = accountInfo.getMonthLimit();
        final Calendar expire = Calendar.getInstance();
        if (accountInfo.isPaid()) {
            expire.setTimeInMillis(accountInfo.getTimeLeft());
        }
        if (weekRadio.isChecked() == true) {
            score = accountInfo.getWeekLimit();
            expire.add(Calendar.DATE, 7);
        } else {
            expire.add(Calendar.MONTH, 1);
        }
        String timeStr = CommonUtils.formatDate(expire.getTime());
        // A copy for the click listener. expire itself is final and is read again when the button
        // is pressed.
        final int scoreToExchange = score;
        new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title_defult))
                .setMessage(String.format(getString(R.string.alert_msg_exchange_score), "" + score, timeStr))
                .setPositiveButton(getString(R.string.alert_btn_exchange_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exchangeScore(scoreToExchange, expire.getTime().getTime());
                    }
                })
                .setNegativeButton(getString(R.string.alert_btn_cancel), null)
                .show();
    }

    private void exchangeScore(int score, long time) {
        // maxScore is the last reported balance, so a cost above it opens the prompt to earn more
        // instead of spending.
        if (score <= maxScore) {
            AppServices.getInstance().monitorStats.spendScore(this, score);
            // The spent total is raised in the local settings as well as on the score service.
            accountInfo.setSpeedScore(accountInfo.getSpeedScore() + score);
            extendAccount(ApiConstants.AccountType.SCORE.getCode(), time);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("score", "" + score);
            params.put("time", weekRadio.isChecked() ? "week" : "month");
            params.put("deviceId", CommonUtils.getAndroidId());
            params.put("megtoken", AppServices.getInstance().orderStats.getToken());
            AppServices.getInstance().orderStats.onEventValue(this, "exchange_score_account", params, score);
            App.showToast(getString(R.string.tips_exchange_suc));
        } else {
            new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title_defult))
                    .setMessage(getString(R.string.alert_exchange_msg_no_score))
                    .setPositiveButton(getString(R.string.alert_btn_earn_score), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppServices.getInstance().monitorStats.showScoreWall(ScoreAccountActivity.this);
                        }
                    })
                    .setNegativeButton(getString(R.string.alert_btn_cancel), null)
                    .show();
        }
    }

    /**
     * Updates the in-memory account first and then asks WaybillManager to save it, so the code
     * path and the score path persist the new end time the same way.
     */
    private void extendAccount(int type, long time) {
        boolean isNew = accountInfo.isPaid() ? false : true;
        accountInfo.update(type, time);
        WaybillManager.getInstance().saveAccount();
    }

    public void onEventMainThread(final AccountEvent accountEvent) {
        if (accountEvent.getAction().equals(AccountEvent.SCORE_UPDATED)) {
            // A null payload means the query failed. The balance is shown as question marks and
            // maxScore drops to 0.
            if (accountEvent.getData() == null) {
                maxScore = 0;
                App.showToast(getString(R.string.tips_score_update_fail));
                scoreText.setText(getString(R.string.txt_score_crt) + "????");
            } else {
                // The payload is read through its string form, so both an Integer and a numeric
                // String parse.
                maxScore = Integer.parseInt(String.valueOf(accountEvent.getData()));
                scoreText.setText(getString(R.string.txt_score_crt) + accountEvent.getData());
                if (syncRequested) {
                    App.showToast(String.format(getString(R.string.tips_update_score_suc), "" + maxScore));
                    syncRequested = false;
                }
            }
        } else if (accountEvent.getAction().equals(AccountEvent.ACCOUNT_CHANGED) || accountEvent.getAction().equals(AccountEvent.ACCOUNT_SYNCED)) {
            refreshAccountView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
