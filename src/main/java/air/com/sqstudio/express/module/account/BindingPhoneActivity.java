/*
 * Binds a mobile number to the signed-in user's Bmob account in two steps: request an SMS code,
 * then submit the code. sendSmsCode validates the number, refuses the user's current number and
 * checks that no other user holds it. requestSmsCode then asks Bmob to text a code and starts a
 * 60-second countdown that keeps the send button disabled. submit validates the number and code
 * and verifies the code with Bmob. Only if that succeeds does bindPhone write the number as
 * verified, post an AccountEvent and close the screen. countDownTimer is the state shared by the
 * send path, the timer and onDestroy.
 */
package air.com.sqstudio.express.module.account;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.bmob.ServerUserBean;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.ui.LoadingDialog;
import air.com.sqstudio.express.common.util.CommonUtils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

import de.greenrobot.event.EventBus;

import java.util.List;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

public class BindingPhoneActivity extends AppActivity implements View.OnClickListener {
    private TextView phoneInput;
    private TextView smsCodeInput;
    private Button sendSmsButton;
    /**
     * Null whenever no countdown runs. It is set when a code is sent, cleared by onFinish, and
     * cancelled in onDestroy.
     */
    public SmsCountDownTimer countDownTimer;//倒计时

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        phoneInput = (EditText) findViewById(R.id.txt_phone);
        smsCodeInput = (EditText) findViewById(R.id.txt_sms_code);

        Drawable phoneDrawable = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.CELLPHONE_IPHONE).build();
        phoneInput.setCompoundDrawables(phoneDrawable, null, null, null);

        Drawable smsCodeDrawable = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.MESSAGE_TEXT_OUTLINE).build();
        smsCodeInput.setCompoundDrawables(smsCodeDrawable, null, null, null);

        // Both buttons share this activity as listener; onClick dispatches on the view id.
        findViewById(R.id.btn_binding).setOnClickListener(this);
        sendSmsButton = (Button) findViewById(R.id.btn_send_sms_code);
        sendSmsButton.setOnClickListener(this);
    }

    private void submit() {
        // reset errors
        phoneInput.setError(null);
        smsCodeInput.setError(null);

        // Store values at the time of the login attempt
        String phone = phoneInput.getText().toString();
        String smsCode = smsCodeInput.getText().toString();

        // submit repeats the phone format checks because the field may have been edited after the
        // code was sent; it does not repeat the ownership lookup.
        if (TextUtils.isEmpty(phone)) {
            phoneInput.setError(getString(R.string.error_field_required));
            phoneInput.requestFocus();
            return;
        }

        if (!CommonUtils.isValidPhone(phone)) {
            phoneInput.setError(getString(R.string.error_invalid_phone));
            phoneInput.requestFocus();
            return;
        }

        // Only the length is checked, so a six-character value with letters passes here and is
        // left to the server verification.
        if (smsCode.length() != 6) {
            smsCodeInput.setError("验证码为6位数字");
            smsCodeInput.requestFocus();
            return;
        }
        // The dialog stays open across both requests. It is dismissed here on a bad code, or else
        // by bindPhone's callback.
        LoadingDialog.showLoading(this);
        BmobSMS.verifySmsCode(phone, smsCode, new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    bindPhone(phone);
                } else {
                    LoadingDialog.dismissLoading();
                    smsCodeInput.setError("验证码错误：" + e.getErrorCode() + " - " + e.getMessage());
                    smsCodeInput.requestFocus();
                }
            }
        });
    }

    /**
     * 编辑手机号码,即绑定手机号码
     */
    private void bindPhone(final String phone) {

        // Only the number and its verified flag are set. The flag is true because verifySmsCode
        // has just accepted a code for this same number.
        ServerUserBean serverUserBean = new ServerUserBean();
        serverUserBean.setMobilePhoneNumber(phone);
        serverUserBean.setMobilePhoneNumberVerified(true);

        final BmobUser bmobUser = BmobAccountManager.getInstance().getCurrentUser();
        serverUserBean.update(bmobUser.getObjectId(), new UpdateListener() {
            @Override
            public void done(BmobException e) {
                LoadingDialog.dismissLoading();
                if (e == null) {
                    // Mirror the server change on the local user object fetched above, so later
                    // reads of it see the new number.
                    bmobUser.setMobilePhoneNumber(phone);
                    bmobUser.setMobilePhoneNumberVerified(true);
                    App.showToast("绑定成功");
                    // Posted before finish so other subscribers learn of the binding.
                    EventBus.getDefault().post(new AccountEvent(AccountEvent.ACTION_PHONE_BOUND));
                    finish();
                } else {
                    // On failure the screen stays open with the error on the phone field; a retry
                    // goes through verifySmsCode again with the same code.
                    phoneInput.setError("绑定失败：" + e.getErrorCode() + " - " + e.getMessage());
                    phoneInput.requestFocus();
                    App.showToast("绑定失败");
                }
            }
        });
    }

    private void sendSmsCode() {
        String phone = phoneInput.getText().toString();
        //验证数据
        if (TextUtils.isEmpty(phone)) {
            phoneInput.setError(getString(R.string.error_field_required));
            phoneInput.requestFocus();
            return;
        }

        if (!CommonUtils.isValidPhone(phone)) {
            phoneInput.setError(getString(R.string.error_invalid_phone));
            phoneInput.requestFocus();
            return;
        }

        //判断是否存在该手机号码：首先判断此号码是否绑定自己的帐号,如果是自己之前的号码，则提示号码已经存在
        String mobilePhone = BmobAccountManager.getInstance().getCurrentUser().getMobilePhoneNumber();
        // The account's own number is refused with no network call.
        if (phone.equals(mobilePhone)) {
            phoneInput.setError(getString(R.string.tip_phone_number_exist));
            phoneInput.requestFocus();
            return;
        }

        //防止多次触发点击带来的服务器伤害
        sendSmsButton.setEnabled(false);
        //判断是否有其他人绑定了此号码
        final BmobQuery<ServerUserBean> query = new BmobQuery<>();
        // Any match must be another account, since the user's own number was refused above; one
        // result is enough.
        query.addWhereEqualTo("mobilePhoneNumber", phone);
        query.setLimit(1);
        query.findObjects(new FindListener<ServerUserBean>() {
            @Override
            public void done(List<ServerUserBean> object, BmobException e) {
                if (e == null && object.size() > 0) {//此号码已经被绑定
                    sendSmsButton.setEnabled(true);
                    phoneInput.setError(getString(R.string.tip_phone_number_exist));
                    phoneInput.requestFocus();
                } else {
                    if (e != null) {
                        App.logDebug(e.getErrorCode() + ":" + e.getMessage());
                    }
                    // Also reached when the lookup failed; the error is only logged and the code
                    // is requested anyway. The send button stays disabled until the SMS request
                    // result arrives.
                    requestSmsCode(phone);
                }
            }
        });
    }

    /**
     * 请求验证码
     */
    private void requestSmsCode(String phone) {
        BmobSMS.requestSMSCode(phone, "sms_code", new QueryListener<Integer>() {
            @Override
            public void done(Integer smsId, BmobException e) {
                handleSmsResult(smsId,e);
            }
            // Called from done. On success it replaces any running countdown; on failure it
            // re-enables the button that sendSmsCode disabled.
            public void handleSmsResult(Integer smsId, BmobException e){
                if (e == null) {
                    App.showToast("验证码已发送，请注意查收");
                    // Cancel a still-running timer first so two timers never write the button
                    // label at once.
                    if(countDownTimer!=null){
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    // 60000 ms in total with a 1000 ms tick; onTick receives the remaining
                    // milliseconds.
                    countDownTimer = new SmsCountDownTimer(60000L, 1000L);
                    countDownTimer.start();
                } else {
                    sendSmsButton.setEnabled(true);
                    phoneInput.setError("验证码发送失败：" + e.getErrorCode() + " - " + e.getMessage());
                    phoneInput.requestFocus();
                    App.showToast("验证码发送失败:" + e.getErrorCode() + " : " + e.getMessage());
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_binding) {
            submit();
        } else if (v.getId() == R.id.btn_send_sms_code) {
            sendSmsCode();
        }
    }

    /**
     * 验证码发送倒计时
     */
    private class SmsCountDownTimer extends CountDownTimer {
        SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millis) {
            // Integer division truncates: 42300 ms remaining shows 42 seconds, and 999 ms shows 0.
            sendSmsButton.setText("重试(" + millis / 1000L + "秒)");
            sendSmsButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            // The button is enabled again with a resend label; clearing the field records that no
            // countdown is running.
            sendSmsButton.setText("重新发送");
            sendSmsButton.setEnabled(true);
            if (countDownTimer != null) {
                countDownTimer = null;
            }
        }
    }

    /**
     * greenrobot EventBus 2 delivers to methods named onEventMainThread on the UI thread. This one
     * closes the screen only for the finish-binding action and ignores every other action.
     */
    public void onEventMainThread(AccountEvent accountEvent) {
        if (accountEvent.getAction().equals(AccountEvent.ACTION_FINISH_BINDING_PHONE)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending countdown so its callbacks no longer touch sendSmsButton after the
        // activity is gone.
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
