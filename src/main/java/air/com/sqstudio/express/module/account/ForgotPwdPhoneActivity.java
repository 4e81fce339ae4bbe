/*
 * Resets a password with an SMS code in two user-driven steps. The send-code button first checks
 * the phone number locally, then queries for a user whose mobilePhoneNumber matches. Only if one
 * exists does it request an SMS and start a 60-second countdown that keeps the button disabled.
 * The submit button checks the phone, a six-character code, the new password and its confirmation
 * in order, then calls Bmob's SMS password reset. On success it posts PASSWORD_RESET, closes
 * itself and opens LoginActivity with the phone number as the username extra.
 */
package air.com.sqstudio.express.module.account;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.bmob.ServerUserBean;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.ui.LoadingDialog;
import air.com.sqstudio.express.common.util.CommonUtils;

import android.content.Intent;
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

// Activity for reset password by phone
public class ForgotPwdPhoneActivity extends AppActivity implements View.OnClickListener {

    private TextView phoneInput;
    private TextView smsCodeInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    private Button sendSmsButton;
    /**
     * Holds the running countdown, or null when none runs; sendSmsCode replaces it, onFinish
     * clears it and onDestroy cancels it so no tick touches the button after the screen is gone.
     */
    public SmsCountDownTimer countDownTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd_phone);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fields are typed as TextView but the views are cast to EditText; getText and
        // setError used below exist on TextView.
        phoneInput = (EditText) findViewById(R.id.txt_phone);
        smsCodeInput = (EditText) findViewById(R.id.txt_sms_code);
        passwordInput = (EditText) findViewById(R.id.txt_password);
        confirmPasswordInput = (EditText) findViewById(R.id.txt_confirm_password);
        Drawable drawable = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.CELLPHONE_IPHONE)
                .build();
        phoneInput.setCompoundDrawables(drawable, null, null, null);

        drawable = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.MESSAGE_TEXT_OUTLINE)
                .build();
        smsCodeInput.setCompoundDrawables(drawable, null, null, null);

        drawable = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.LOCK_OUTLINE)
                .build();
        passwordInput.setCompoundDrawables(drawable, null, null, null);

        drawable = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.LOCK_OUTLINE)
                .build();
        confirmPasswordInput.setCompoundDrawables(drawable, null, null, null);

        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        sendSmsButton = (Button) findViewById(R.id.btn_send_sms_code);
        sendSmsButton.setOnClickListener(this);
    }

    /**
     * Checks run top to bottom and stop at the first failure, which gets the error and focus. For
     * example, with a valid phone and a five-character code, only the code field is flagged and
     * the passwords are not examined.
     */
    private void resetPasswordBySms() {

        phoneInput.setError(null);
        smsCodeInput.setError(null);
        passwordInput.setError(null);
        confirmPasswordInput.setError(null);

        final String phone = phoneInput.getText().toString();
        String smsCode = smsCodeInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneInput.setError(getString(R.string.error_field_required));
            phoneInput.requestFocus();
        } else if (!CommonUtils.isValidPhone(phone)) {
            phoneInput.setError(getString(R.string.error_invalid_phone));
            phoneInput.requestFocus();
        } else if (smsCode.length() != 6) {
            smsCodeInput.setError("验证码为6位数字");
            smsCodeInput.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            passwordInput.requestFocus();
        } else if (!CommonUtils.hasMoreThanFiveChars(password)) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            passwordInput.requestFocus();
        } else if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordInput.setError(getString(R.string.error_field_required));
            confirmPasswordInput.requestFocus();
        } else if (!confirmPassword.equals(password)) {
            confirmPasswordInput.setError(getString(R.string.error_same_password));
            confirmPasswordInput.requestFocus();
        } else {
            LoadingDialog.showLoading(this);
            // Only the code and the new password are passed; the phone number is kept only to
            // prefill the login screen on success.
            BmobUser.resetPasswordBySMSCode(smsCode, password, new UpdateListener() {

                @Override
                public void done(BmobException ex) {
                    LoadingDialog.dismissLoading();
                    if(ex==null){
                        App.showToast("密码重置成功");
                        // finish only marks the activity to close, so the event post and the start
                        // of LoginActivity below still run.
                        finish();

                        EventBus.getDefault().post(new AccountEvent(AccountEvent.PASSWORD_RESET));
                        Intent intent = new Intent(ForgotPwdPhoneActivity.this, LoginActivity.class);
                        // LoginActivity reads this "username" extra and appends it to its username
                        // field.
                        intent.putExtra("username", phone);
                        startActivity(intent);
                    }else{
                        // The error is put on the phone field rather than the code field; the
                        // loading dialog was already dismissed above.
                        phoneInput.setError("重置失败：" + ex.getErrorCode() + " - " + ex.getLocalizedMessage());
                        phoneInput.requestFocus();
                        App.showToast("重置失败");
                    }
                }
            });
        }
    }

    /**
     * Checks only the phone field, so a code can be requested before the other fields are filled.
     */
    private void verifyPhoneRegistered() {

        final String phone = phoneInput.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            phoneInput.setError(getString(R.string.error_field_required));
            phoneInput.requestFocus();
        } else if (!CommonUtils.isValidPhone(phone)) {
            phoneInput.setError(getString(R.string.error_invalid_phone));
            phoneInput.requestFocus();
        } else {
            // Disabled before the lookup so repeated taps cannot stack requests. It is re-enabled
            // on each failure here and in sendSmsCode, or by the countdown's onFinish after a
            // successful send.
            sendSmsButton.setEnabled(false);

            BmobQuery<ServerUserBean> bmobQuery = new BmobQuery<>();
            bmobQuery.addWhereEqualTo("mobilePhoneNumber", phone);
            bmobQuery.setLimit(1);
            bmobQuery.findObjects(new FindListener<ServerUserBean>() {

                @Override
                public void done(List<ServerUserBean> object, BmobException e) {
                    // An empty result with no error means the number is bound to no account, which
                    // is shown as a fixed message.
                    if (e == null && object.size() > 0) {
                        sendSmsCode(phone);
                    } else {
                        phoneInput.requestFocus();
                        sendSmsButton.setEnabled(true);
                        if (e != null) {
                            phoneInput.setError(e.getErrorCode() + ":" + e.getMessage());
                            App.logDebug(e.getErrorCode() + ":" + e.getMessage());
                        } else {
                            phoneInput.setError("手机号未绑定");
                        }
                    }
                }
            });
        }
    }

    private void sendSmsCode(String phone){
        BmobSMS.requestSMSCode(phone, "sms_code", new QueryListener<Integer>() {

            @Override
            public void done(Integer smsId, BmobException e) {
                if (e == null) {
                    App.showToast("验证码已发送，请注意查收");
                    // Any earlier timer is cancelled first so two countdowns never write to the
                    // button at once.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    // 60000 ms in 1000 ms steps gives about a minute of once-per-second label
                    // updates.
                    countDownTimer = new SmsCountDownTimer(60000, 1000);
                    countDownTimer.start();
                } else {
                    sendSmsButton.setEnabled(true);
                    phoneInput.setError("发送失败：" + e.getErrorCode() + " - " + e.getMessage());
                    phoneInput.requestFocus();
                    App.showToast("发送失败:" + e.getErrorCode() + " : " + e.getMessage());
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
        if (v.getId() == R.id.btn_sign_in) {
            resetPasswordBySms();
        } else if (v.getId() == R.id.btn_send_sms_code) {
            verifyPhoneRegistered();
        }
    }

    // Close this screen once a login success event arrives
    public void onEventMainThread(AccountEvent event) {
        // Only LOGIN_SUCCESS closes the screen; other types, PASSWORD_RESET among them, are
        // ignored.
        if(event.getType().equals(AccountEvent.LOGIN_SUCCESS)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick and onFinish calls, which would otherwise update the
        // button of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * An inner class so its callbacks can reach sendSmsButton and the outer countDownTimer field.
     */
    private class SmsCountDownTimer extends CountDownTimer{

        SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendSmsButton.setText("重新发送");
            sendSmsButton.setEnabled(true);
            // Clearing the field lets sendSmsCode and onDestroy see that no countdown is running.
            if(countDownTimer!=null) {
                countDownTimer = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59500 ms shows 59 seconds; the button is
            // disabled again on each tick.
            sendSmsButton.setText("重试(" + millisUntilFinished / 1000 + "秒)");
            sendSmsButton.setEnabled(false);
        }
    }

}
