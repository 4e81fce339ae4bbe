/*
 * Lets a logged-in user buy or renew a paid membership for a week, a month or a year through the
 * Alipay SDK, and records the purchase on Bmob. The radio group keeps goodsName, payPeriod and
 * payAmount in step with the chosen plan. refreshPriceView loads the prices from remote config
 * each time the screen starts. Pressing the button signs an order and runs the blocking payment
 * call on a worker thread, and the result comes back to payHandler on the main thread. On a
 * success status the code fetches the server time, and savePayment uses it to compute the new end
 * date, save a payment record and update the user before refreshing the view and posting
 * VIP_OPENED.
 */
package air.com.sqstudio.express.module.account;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.ads.AppServices;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.pay.PayResult;
import air.com.sqstudio.express.common.pay.PayUtils;
import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.bmob.ServerPayBean;
import air.com.sqstudio.express.common.bmob.ServerUserBean;
import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.ui.LoadingDialog;
import air.com.sqstudio.express.common.util.CommonUtils;
import air.com.sqstudio.express.common.util.StringUtils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

import com.alipay.sdk.app.PayTask;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开通高级账户页面
 */

public class OpenVIPActivity extends AppActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public static final String ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID";
    /**
     * Built-in prices in yuan. They are used until refreshPriceView replaces them from the remote
     * config, and the week price can also be lowered to 0.01 there for users who have never paid.
     */
    private double weekPrice = 0.88;
    private double monthPrice = 1.98;
    private double yearPrice = 22.88;
    private RadioButton weekRadio, monthRadio, yearRadio;

    private ServerUserBean userBean;
    /**
     * Chosen plan. savePayment adds one week for 1, one month for 2, and one year plus two months
     * for 3.
     */
    private int payPeriod; //1-周  2-月  3-年
    private String goodsName;
    private String orderId;
    /**
     * Amount sent in the payment order and stored in the payment record. It is copied from the
     * matching price field when a plan is checked.
     */
    private double payAmount;
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_vip);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.btn_open_vip).setOnClickListener(this);
        infoText = (TextView) findViewById(R.id.tv_info);
        infoText.setVisibility(View.GONE);
        weekRadio = (RadioButton) findViewById(R.id.rb_week);
        monthRadio = (RadioButton) findViewById(R.id.rb_month);
        yearRadio = (RadioButton) findViewById(R.id.rb_year);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_price);
        radioGroup.setOnCheckedChangeListener(this);

        // The year plan is preselected. The fields are set here directly, and checking the radio
        // also fires onCheckedChanged, which was attached above, with the same values.
        goodsName = getString(R.string.pay_goods_name_year);
        payPeriod = 3;
        payAmount = yearPrice;
        yearRadio.setChecked(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so coming back from another screen re-reads the current user
        // and the prices. Without a login the screen closes before userBean is read.
        if (!BmobAccountManager.getInstance().isLoggedIn()) {
            finish();
        } else {
            userBean = BmobAccountManager.getInstance().getCurrentUser();
            if (userBean.isVip()) {
                setTitle(getString(R.string.activity_title_renew_vip));
            } else {
                setTitle(getString(R.string.activity_title_open_vip));
            }
            refreshPriceView();
        }
    }

    /**
     * 刷新价格显示界面
     */
    private void refreshPriceView() {
        ((TextView) findViewById(R.id.tv_big_title)).setText(userBean.getUserDisplayName());
        // Members see their level label and end date; everyone else sees the no-account text.
        TextView subTitleText = (TextView) findViewById(R.id.tv_sub_title);
        if (userBean.isVip()) {
            subTitleText.setText(BmobAccountManager.getInstance().getAccountLevel().getLabel() + ": " + userBean.getAccountToDate().getDate());
        } else {
            subTitleText.setText(getString(R.string.txt_you_no_account));
        }
        // The config is a JSON object with week, month and year prices, an isDiscount flag and,
        // when that flag is true, a discount object with timeBegin, timeEnd and its own three
        // prices. Discount prices apply only when the current time lies strictly between the two
        // parsed dates. A missing key throws and leaves in place any prices read before it.
        String payString = AppServices.getInstance().orderStats.getConfigValue("new_bmob_pay");
        if (!StringUtils.isEmpty(payString)) {
            try {
                JSONObject jsonObject = new JSONObject(payString);
                weekPrice = jsonObject.getDouble("week");
                monthPrice = jsonObject.getDouble("month");
                yearPrice = jsonObject.getDouble("year");
                boolean isDiscount = jsonObject.getBoolean("isDiscount");
                if (isDiscount) {
                    JSONObject discount = jsonObject.getJSONObject("discount");
                    Date timeBegin = CommonUtils.parseDate(discount.getString("timeBegin"));
                    Date timeEnd = CommonUtils.parseDate(discount.getString("timeEnd"));
                    long now = App.getInstance().now();
                    if (timeBegin != null && timeEnd != null && timeBegin.getTime() < now && timeEnd.getTime() > now) {
                        weekPrice = discount.getDouble("week");
                        monthPrice = discount.getDouble("month");
                        yearPrice = discount.getDouble("year");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Users who have never paid get a first-purchase week price of 0.01, while the label still
        // shows the configured price. For example, a configured 0.88 is shown as "0.01 元/周
        // (原价0.88...)".
        if (userBean.getPayed()) {
            weekRadio.setText(weekPrice + " 元/周");
        } else {
            double oriWeek = weekPrice;
            weekPrice = 0.01;
            weekRadio.setText(weekPrice + " 元/周  (原价" + oriWeek + "元,首充低至1分)");
        }
        // Only a selected week plan has its amount copied again here, because the week price is
        // the one this method can lower.
        if (payPeriod == 1) {
            payAmount = weekPrice;
        }
        monthRadio.setText(monthPrice + " 元/月");
        yearRadio.setText(yearPrice + " 元/年 （+送2个月）");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_open_vip) {
            startPay();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Each case keeps the three plan fields in step. payAmount is a copy of the price at the
        // moment the radio is checked.
        switch (checkedId) {
            case R.id.rb_week:
                goodsName = getString(R.string.pay_goods_name_week);
                payPeriod = 1;
                payAmount = weekPrice;
                break;
            case R.id.rb_month:
                goodsName = getString(R.string.pay_goods_name_month);
                payPeriod = 2;
                payAmount = monthPrice;
                break;
            case R.id.rb_year:
                goodsName = getString(R.string.pay_goods_name_year);
                payPeriod = 3;
                payAmount = yearPrice;
                break;
            default:
                break;
        }
    }

    /**
     * EventBus calls this on the main thread. It closes the screen when another part of the app
     * posts FINISH_OPEN_VIP.
     */
    public void onEventMainThread(final AccountEvent accountEvent) {
        if (accountEvent.getAction().equals(AccountEvent.FINISH_OPEN_VIP)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void startPay() {
        final String subject = getString(R.string.app_name) + ": " + goodsName;
        // Each attempt gets a new order id. It is kept in the field so savePayment can store it
        // with the record.
        orderId = PayUtils.generateOrderId();
        String key2 = App.getInstance().getPayKey2();
        // The signature cannot be made without the pay key, so the order stops here with a toast.
        if (key2.equals("")) {
            App.showToast("未获取到支付Key");
            return;
        }
        // The amount is passed in its Java string form, so 22.88 becomes "22.88". The body carries
        // the user id and name from getOrderSubject.
        Map<String, String> payParams = PayUtils.buildOrderParams(ALIPAY_APP_ID, payAmount + "", subject, getOrderSubject(), orderId);
        String signedParams = PayUtils.buildOrderParam(payParams);
        String sign = PayUtils.getSign(payParams, key2, true);
        // The order string and its signature are joined with '&' to form the payInfo string handed
        // to the SDK.
        final String payInfo = signedParams + "&" + sign;
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the user finishes or leaves the payment flow, which is why it
                // runs on its own thread. The result map goes back through payHandler as message
                // 1.
                PayTask alipay = new PayTask(OpenVIPActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(payInfo, true);
                App.logDebug(result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only status "9000" counts as paid. Any other status, including a cancelled
                    // payment, just shows the failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        fetchServerTime();
                        // 判断resultStatus 为9000则代表支付成功
                        Toast.makeText(OpenVIPActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(OpenVIPActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    //获取Bmob服务器时间
    private void fetchServerTime() {
        // End dates are computed from the server's clock when it is available, so a wrong device
        // clock does not shift them.
        Bmob.getServerTime(new QueryListener<Long>() {

            @Override
            public void done(Long result, BmobException e) {
                Date now;
                if (e == null) {
                    // The server time arrives in seconds and is scaled to milliseconds, so 1,000
                    // becomes 1,000,000. If the request fails, the device clock is used instead.
                    now = new Date(result * 1000);
                } else {
                    now = new Date();
                    App.logDebug("bmob pay: 获取服务器时间失败:" + e.getMessage());
                }
                savePayment(now);
            }
        });
    }

    //保存支付记录
    private void savePayment(Date now) {
        // This is a separate copy because baseTime may be replaced by the current end date, while
        // the pay date must stay the moment of payment.
        final Date nowDate = new Date(now.getTime());
        Date baseTime = now;
        // A member whose period has not ended is extended from that end date rather than from now.
        // With 10 days left, a month plan ends one month after those 10 days. An expired or
        // unparsable end date makes the new period start from now.
        if (userBean.isVip()) {
            Date vipToDate = CommonUtils.parseDate(userBean.getAccountToDate().getDate());
            if (vipToDate != null && now.getTime() < vipToDate.getTime()) {
                baseTime = vipToDate;
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(baseTime);
        // Year plans get one year plus two months, matching the bonus shown on the year label.
        if (payPeriod == 1) { //周
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        } else if (payPeriod == 2) { //月
            calendar.add(Calendar.MONTH, 1);
        } else if (payPeriod == 3) { //年
            calendar.add(Calendar.YEAR, 1);
            calendar.add(Calendar.MONTH, 2);
        }
        final Date endDate = calendar.getTime();

        final ServerPayBean serverPayBean = new ServerPayBean();
        serverPayBean.setOrderId(orderId);
        serverPayBean.setFromDate(new BmobDate(baseTime));
        serverPayBean.setToDate(new BmobDate(endDate));
        serverPayBean.setMoney(payAmount);
        serverPayBean.setPayDate(new BmobDate(nowDate));
        serverPayBean.setPayType("alipay");
        serverPayBean.setUserObjectId(userBean.getObjectId());
        // The payment record is saved without waiting for its result, before the user update
        // starts.
        serverPayBean.save();

        ServerUserBean userUpdate = new ServerUserBean();
        userUpdate.setAccountType(ApiConstants.AccountType.PAY.getCode());
        userUpdate.setPayed(true);
        userUpdate.setAccountToDate(new BmobDate(endDate));
        // The local userBean is made to match the server only after the update succeeds. The view
        // is then refreshed so the title and prices reflect the paid status, and VIP_OPENED tells
        // other screens.
        userUpdate.update(userBean.getObjectId(), new UpdateListener() {
            @Override
            public void done(BmobException e) {
                hideLoading();
                if (e == null) {
                    userBean.setAccountToDate(new BmobDate(endDate));
                    userBean.setPayed(true);
                    userBean.setAccountType(ApiConstants.AccountType.PAY.getCode());
                    refreshPriceView();
                    EventBus.getDefault().post(new AccountEvent(AccountEvent.VIP_OPENED));
                }
            }
        });
    }

    private void onReserved() {
        // 备用
    }

    /**
     * Order body text made of the user's object id and username, separated by " | ".
     */
    private String getOrderSubject() {
        return userBean.getObjectId() + " | " + userBean.getUsername();
    }

    private void showTip(String message) {
        LoadingDialog.showLoading(this, message);
    }

    private void hideLoading() {
        LoadingDialog.dismissLoading();
    }

}
