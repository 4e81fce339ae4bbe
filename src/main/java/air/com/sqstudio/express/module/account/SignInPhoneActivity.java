/*
 * Registers an account by phone number, using an SMS code, in two steps. The send-code button runs
 * requestSmsCode. It checks the number and looks for an existing user with that number. If none is
 * found, sendSmsCode requests a code and starts a 60-second countdown on the button. The sign-in
 * button runs attemptSignUp, which validates the fields, fetches the server time and calls
 * signUpWithPhone. That method sets the expiry date one week ahead, marks the account as EXP and
 * submits it with the code. sendCodeButton and smsTimer are shared between the network callbacks
 * and the timer. A SIGN_IN_SUCCESS event, also posted from the email sign-up screen, closes this
 * activity.
 */
package air.com.sqstudio.express.module.account;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.bmob.ServerUserBean;
import air.com.sqstudio.express.common.constants.ApiConstants;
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
import android.widget.Toast;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

/**
 * 手机号注册
 */
public class SignInPhoneActivity extends AppActivity implements View.OnClickListener
{

    /**
     * Holds the countdown that is running, or null. A new one replaces it on each successful send,
     * onFinish sets it to null, and onDestroy cancels it.
     */
    public SmsCountDownTimer smsTimer;

    private TextView phoneInput;
    private TextView smsCodeInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    /**
     * Kept as a field because the query callback, the send callback and the timer all change its
     * text or enabled state.
     */
    private Button sendCodeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_phone);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Init View
        phoneInput = (EditText) findViewById(R.id.txt_phone);
        smsCodeInput = (EditText) findViewById(R.id.txt_sms_code);
        passwordInput = (EditText) findViewById(R.id.txt_password);
        confirmPasswordInput = (EditText) findViewById(R.id.txt_confirm_password);

        Drawable phoneIcon = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.CELLPHONE_IPHONE)
                .build();
        phoneInput.setCompoundDrawables(phoneIcon, null, null, null);

        Drawable smsIcon = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.MESSAGE_TEXT_OUTLINE)
                .build();
        smsCodeInput.setCompoundDrawables(smsIcon, null, null, null);

        Drawable pwIcon = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.LOCK_OUTLINE)
                .build();
        passwordInput.setCompoundDrawables(pwIcon, null, null, null);
        Drawable cpwIcon = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.LOCK_OUTLINE)
                .build();
        confirmPasswordInput.setCompoundDrawables(cpwIcon, null, null, null);

        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        // Opens the email sign-up screen instead of this one.
        findViewById(R.id.btn_sign_in_email).setOnClickListener(this);
        sendCodeButton = (Button) findViewById(R.id.btn_send_sms_code);
        sendCodeButton.setOnClickListener(this);

        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(AccountEvent event)
    {
        if (event.getType().equals(AccountEvent.SIGN_IN_SUCCESS))
        {
            finish();
        }
    }

    /**
     * 注册
     */
    private void attemptSignUp()
    {
        // Reset errors.
        phoneInput.setError(null);
        // Every error is cleared first, so only the first failing check below shows a message.
        smsCodeInput.setError(null);
        passwordInput.setError(null);
        confirmPasswordInput.setError(null);

        // Every input is trimmed, so spaces at the ends of the password are dropped before both
        // the comparison and the sign-up.
        String phoneNumber = phoneInput.getText().toString().trim();
        final String smsCode = smsCodeInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();

        if (TextUtils.isEmpty(phoneNumber))
        {
            phoneInput.setError(getString(R.string.error_field_required));
            phoneInput.requestFocus();
        }
        else if (!CommonUtils.isValidPhone(phoneNumber))
        {
            phoneInput.setError(getString(R.string.error_invalid_phone));
            phoneInput.requestFocus();
        }
        else if (smsCode.trim().length() != 6)
        {
            smsCodeInput.setError("验证码为6位");
            smsCodeInput.requestFocus();
        }
        else if (TextUtils.isEmpty(password))
        {
            passwordInput.setError(getString(R.string.error_field_required));
            passwordInput.requestFocus();
        }
        else if (!CommonUtils.hasMoreThanFiveChars(password))
        {
            passwordInput.setError(getString(R.string.error_invalid_password));
            passwordInput.requestFocus();
        }
        else if (TextUtils.isEmpty(confirmPassword))
        {
            confirmPasswordInput.setError(getString(R.string.error_field_required));
            confirmPasswordInput.requestFocus();
        }
        else if (!confirmPassword.equals(password))
        {
            confirmPasswordInput.setError(getString(R.string.error_same_password));
            confirmPasswordInput.requestFocus();
        }
        else
        {

            // The dialog is dismissed in the signUpWithPhone callback, which every branch of the
            // server-time callback reaches.
            LoadingDialog.showLoading(SignInPhoneActivity.this);
            final ServerUserBean user = new ServerUserBean();
            // No email is set in this flow; the phone number serves as both the mobile number and
            // the username.
            user.setMobilePhoneNumber(phoneNumber);
            user.setUsername(phoneNumber);
            user.setPassword(password);
            user.setAccountKey(password);
            user.setPayed(false);
            // As in the email flow, the device clock is the fallback when the server time cannot
            // be read.
            Bmob.getServerTime(new QueryListener<Long>()
            {
                @Override
                public void done(Long aLong, BmobException e)
                {
                    Date date;
                    if (e == null)
                    {
                        // The returned value is treated as seconds and multiplied by 1000 to get
                        // milliseconds.
                        date = new Date(aLong * 1000);
                    }
                    else
                    {
                        date = new Date();
                        App.logDebug("bmob: 获取服务器时间失败:" + e.getMessage());
                    }
                    signUpWithPhone(date, user, smsCode);
                }
            });
        }
    }


    /**
     * 手机号注册到服务器
     */
    private void signUpWithPhone(Date date, final ServerUserBean user, String smsCode)
    {
        // Calendar normalizes the result, so adding one week always moves the date seven days
        // ahead, across month or year ends. For example, a base date of the 28th of a 30-day month
        // gives the 5th of the next month.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.WEEK_OF_YEAR, 1);//添加一周
        date = cal.getTime();
        user.setAccountToDate(new BmobDate(date));
        user.setAccountType(ApiConstants.AccountType.EXP.getCode());
        // Submits the user together with the SMS code typed by the user.
        user.signOrLogin(smsCode, new SaveListener<ServerUserBean>()
        {
            @Override
            public void done(ServerUserBean signedUpUser, BmobException e)
            {
                // Dismissed before branching, so the dialog closes on both outcomes.
                LoadingDialog.dismissLoading();
                if (e == null)
                {
                    App.showToast("注册成功", Toast.LENGTH_LONG);
                    BmobAccountManager accountManager = BmobAccountManager.getInstance();
                    boolean isLogin = accountManager.isLoggedIn();
                    App.logDebug("Sign OK! isLogin:" + isLogin);
                    // finish() only schedules closing; the startActivity calls below still run
                    // from this activity.
                    finish();
                    if (isLogin)
                    {
                        // Also closes other screens registered for this event.
                        EventBus.getDefault().post(new AccountEvent(AccountEvent.SIGN_IN_SUCCESS));
                        startActivity(new Intent(SignInPhoneActivity.this, AccountIndexActivity.class));
                    }
                    else
                    {
                        Intent intent = new Intent(SignInPhoneActivity.this, LoginActivity.class);
                        // Passes the phone number under the key "username".
                        intent.putExtra("username", signedUpUser.getMobilePhoneNumber());
                        startActivity(intent);
                    }
                }
                else
                {
                    // The server error code and message are shown on the phone field.
                    phoneInput.setError(e.getErrorCode() + ":" + e.getMessage());
                    phoneInput.requestFocus();
                    App.showToast("注册失败!");
                    App.logDebug(e.toString());
                }
            }
        });
    }

    private void requestSmsCode()
    {
        // No empty check is made here; an empty number is simply passed to isValidPhone.
        final String phoneNumber = phoneInput.getText().toString().trim();
        if (!CommonUtils.isValidPhone(phoneNumber))
        {
            phoneInput.setError(getString(R.string.error_invalid_phone));
            phoneInput.requestFocus();
        }
        else
        {
            // Disabled before the lookup so repeated taps cannot start parallel requests. It is
            // enabled again when the number already exists, when sending fails, or in the timer's
            // onFinish.
            sendCodeButton.setEnabled(false);

            BmobQuery<ServerUserBean> query = new BmobQuery<ServerUserBean>();
            query.addWhereEqualTo("mobilePhoneNumber", phoneNumber);
            // Only existence matters, so a single match is enough.
            query.setLimit(1);
            query.findObjects(new FindListener<ServerUserBean>()
            {
                @Override
                public void done(List<ServerUserBean> object, BmobException e)
                {
                    // A query error is only logged and treated like "no user found", so the code
                    // is still sent.
                    if (e == null && object.size() > 0)
                    {
                        sendCodeButton.setEnabled(true);
                        phoneInput.setError(getString(R.string.error_exist_phone_go_login));
                        phoneInput.requestFocus();
                    }
                    else
                    {
                        if (e != null)
                        {
                            App.logDebug(e.getErrorCode() + ":" + e.getMessage());
                        }
                        sendSmsCode(phoneNumber);
                    }
                }
            });
        }
    }

    /**
     * 发送验证码
     */
    private void sendSmsCode(String phoneNumber)
    {
        BmobSMS.requestSMSCode(phoneNumber, "sms_code", new QueryListener<Integer>()
        {
                    @Override
                    public void done(Integer smsId, BmobException e)
                    {
                        if (e == null)
                        {
                            //验证码已发送，获得smsID
                            App.showToast("验证码已发送，注意查收");

                            // Cancels any earlier countdown first, so two timers can never both
                            // update the button.
                            if (smsTimer != null)
                            {
                                smsTimer.cancel();
                                smsTimer = null;
                            }
                            // 60000 ms in total, ticking every 1000 ms, so the label counts down
                            // from about 60 seconds.
                            smsTimer = new SmsCountDownTimer(60000, 1000);
                            smsTimer.start();

                        }
                        else
                        {
                            // Lets the user retry right away after a failed send.
                            sendCodeButton.setEnabled(true);
                            App.showToast("发送失败:" + e.getErrorCode() + " : " + e.getMessage());
                        }
                    }
                }

        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_sign_in)
        {
            attemptSignUp();
        }
        else if (v.getId() == R.id.btn_send_sms_code)
        {
            requestSmsCode();
        }
        else if (v.getId() == R.id.btn_sign_in_email)
        {
            startActivity(new Intent(this, SignInEmailActivity.class));
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops the countdown so it cannot update the button after the activity is destroyed.
        if (smsTimer != null)
        {
            smsTimer.cancel();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 重发验证码倒计时
     */
    private class SmsCountDownTimer extends CountDownTimer
    {

        SmsCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            sendCodeButton.setText("重新发送");
            sendCodeButton.setEnabled(true);

            // Clearing the field lets the next successful send see that no timer is running.
            if (smsTimer != null)
            {
                smsTimer = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Integer division drops the fraction: 59987 ms left shows as 59 seconds.
            sendCodeButton.setText("重试(" + millisUntilFinished / 1000 + "秒)");
            // Reapplied on every tick, which keeps the button disabled for the whole countdown.
            sendCodeButton.setEnabled(false);
        }
    }
}
