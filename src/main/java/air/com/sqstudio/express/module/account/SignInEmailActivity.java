/*
 * Registers a new account with an email address and password. The sign-in button runs
 * attemptSignUp, which checks the fields in a fixed order. When they pass, it asks the Bmob server
 * for its time and hands the date to signUp. signUp stamps the expiry date and account type on the
 * user and submits it. Depending on whether the sign-up left a session, the result either opens
 * the account screen and broadcasts SIGN_IN_SUCCESS, or opens the login screen. The activity is
 * registered on the EventBus from onCreate until onDestroy, and it closes itself when a
 * SIGN_IN_SUCCESS event arrives.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;

import de.greenrobot.event.EventBus;

import java.util.Date;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

public class SignInEmailActivity extends AppActivity implements View.OnClickListener
{

    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_email);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Init View
        emailInput = (EditText) findViewById(R.id.txt_email);
        passwordInput = (EditText) findViewById(R.id.txt_password);
        confirmPasswordInput = (EditText) findViewById(R.id.txt_confirm_password);
        Drawable emailIcon = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.EMAIL_OUTLINE)
                .build();
        emailInput.setCompoundDrawables(emailIcon, null, null, null);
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

        // Paired with the unregister in onDestroy; without that call the bus would keep delivering
        // events to, and holding, a destroyed activity.
        EventBus.getDefault().register(this);
    }


    /**
     * The greenrobot EventBus delivers to methods with this name on the main thread, so calling
     * finish() here is allowed. Every other event type is ignored.
     */
    public void onEventMainThread(AccountEvent event)
    {
        if (event.getType().equals(AccountEvent.SIGN_IN_SUCCESS))
        {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 注册
     */
    private void attemptSignUp()
    {
        // Reset errors.
        emailInput.setError(null);
        // Every error is cleared first, so after a new attempt only the first failing check below
        // shows a message.
        passwordInput.setError(null);
        confirmPasswordInput.setError(null);

        // Email and password are used exactly as typed, without trimming, so leading or trailing
        // spaces become part of the stored values.
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // Only the first failing check marks its field and takes focus. For example, a valid email
        // with password "secret1" and confirmation "secret2" passes every check until the equality
        // test, which marks only the confirmation field.
        if (TextUtils.isEmpty(email))
        {
            emailInput.setError(getString(R.string.error_field_required));
            emailInput.requestFocus();
        }
        else if (!CommonUtils.isEmail(email))
        {
            emailInput.setError(getString(R.string.error_invalid_email));
            emailInput.requestFocus();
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
            // The dialog stays up across two asynchronous calls. Both branches of the server-time
            // callback go on to signUp, which dismisses it in its own callback.
            LoadingDialog.showLoading(SignInEmailActivity.this);
            final ServerUserBean user = new ServerUserBean();
            // The email doubles as the login username. The account starts unverified and unpaid.
            user.setUsername(email);
            user.setPassword(password);
            user.setEmail(email);
            user.setEmailVerified(false);
            user.setAccountKey(password);
            user.setPayed(false);
            // The expiry date comes from the server clock rather than the device clock. On failure
            // the device time is used so that sign-up still goes ahead.
            Bmob.getServerTime(new QueryListener<Long>()
            {
                @Override
                public void done(Long aLong, BmobException e)
                {
                    Date date;
                    if (e == null)
                    {
                        // The returned value is treated as seconds and converted to milliseconds,
                        // so 1500 becomes 1,500,000 ms.
                        date = new Date(aLong * 1000);
                    }
                    else
                    {
                        date = new Date();
                        App.logDebug("bmob: 获取服务器时间失败:" + e.getMessage());
                    }
                    signUp(date, user);
                }
            });
        }
    }

    /**
     * 注册到服务器-邮箱
     */
    private void signUp(Date date, final ServerUserBean user)
    {
        // In this email flow the expiry date is the fetched time itself, with no extension, and
        // the type is NORMAL.
        user.setAccountToDate(new BmobDate(date));
        user.setAccountType(ApiConstants.AccountType.NORMAL.getCode());
        user.signUp(new SaveListener<ServerUserBean>()
        {
            @Override
            public void done(ServerUserBean signedUpUser, BmobException e)
            {
                // Dismissed before branching, so the dialog closes on both success and failure.
                LoadingDialog.dismissLoading();
                if (e == null)
                {
                    Toast.makeText(App.getInstance().getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
                    BmobAccountManager accountManager = BmobAccountManager.getInstance();
                    // Whether the sign-up also left a logged-in session decides which screen comes
                    // next.
                    boolean isLogin = accountManager.isLoggedIn();
                    App.logDebug("Sign OK! isLogin:" + isLogin);
                    // finish() only schedules closing, so startActivity from this activity still
                    // works on the lines after it.
                    finish();
                    if (isLogin){
                        // Also closes any other screen registered for this event, such as the
                        // phone sign-up screen that can open this one.
                        EventBus.getDefault().post(new AccountEvent(AccountEvent.SIGN_IN_SUCCESS));
                        startActivity(new Intent(SignInEmailActivity.this, AccountIndexActivity.class));
                    }
                    else{
                        Intent intent = new Intent(SignInEmailActivity.this, LoginActivity.class);
                        // Passes the registered email under the key "username" so the next screen
                        // can start with it.
                        intent.putExtra("username", signedUpUser.getEmail());
                        startActivity(intent);
                    }

                }
                else
                {
                    // The server error code and message are shown on the email field, and focus
                    // moves there.
                    emailInput.setError(e.getErrorCode() + ":" + e.getMessage());
                    emailInput.requestFocus();
                    Toast.makeText(App.getInstance().getApplicationContext(), "注册失败!", Toast.LENGTH_SHORT).show();
                    App.logDebug(e.toString());
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // This is the up arrow enabled in onCreate. Any other item goes to the superclass.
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
        // Only the sign-in button has this activity as its listener.
        if (v.getId() == R.id.btn_sign_in)
        {
            attemptSignUp();
        }
    }

}
