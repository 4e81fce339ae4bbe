/*
 * Signs a user in with an email or phone number plus a password, and leads on to registration,
 * password recovery or the account index screen. onCreate builds the form, fills in the username
 * from an optional "username" intent extra and registers with EventBus, which onDestroy undoes.
 * attemptLogin checks the fields locally, then calls ServerUserBean.loginByAccount. On success it
 * closes this screen, opens AccountIndexActivity, posts LOGIN_SUCCESS and passes the typed
 * password to BmobAccountManager.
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

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;

import de.greenrobot.event.EventBus;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

public class LoginActivity extends AppActivity implements View.OnClickListener {

    private EditText usernameInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameInput = (EditText) findViewById(R.id.txt_username);
        passwordInput = (EditText) findViewById(R.id.txt_password);

        Drawable drawable = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.ACCOUNT_OUTLINE)
                .build();
        usernameInput.setCompoundDrawables(drawable, null, null, null);

        drawable = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.LOCK_OUTLINE)
                .build();
        passwordInput.setCompoundDrawables(drawable, null, null, null);

        Intent intent = getIntent();
        // The extra is optional; ForgotPwdPhoneActivity sets it to the phone number whose password
        // was just reset.
        if (intent != null && intent.hasExtra("username")) {
            usernameInput.append(intent.getStringExtra("username"));
        }

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        findViewById(R.id.btn_forgot).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // Registering lets onEventMainThread receive LOGIN_SUCCESS posted anywhere in the app,
        // which closes this screen; it must be matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Because the checks are an else-if chain, only the first failing one sets cancel and
     * focusView, so focusView is non-null whenever cancel is true.
     */
    private void attemptLogin() {

        // Reset errors.
        usernameInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        String account = usernameInput.getText().toString();
        // Final because the success callback hands it to BmobAccountManager.
        final String password = passwordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid account, then a valid password.
        if (TextUtils.isEmpty(account)) {
            usernameInput.setError(getString(R.string.error_field_required));
            focusView = usernameInput;
            cancel = true;
        } else if (!CommonUtils.isEmail(account) && !CommonUtils.isValidPhone(account)) {
            usernameInput.setError(getString(R.string.error_invalid_email_phone));
            focusView = usernameInput;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            focusView = passwordInput;
            cancel = true;
        } else if (!CommonUtils.hasMoreThanFiveChars(password)) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            LoadingDialog.showLoading(this);
            ServerUserBean.loginByAccount(account, password, new LogInListener<ServerUserBean>() {

                @Override
                public void done(ServerUserBean user, BmobException e) {
                    LoadingDialog.dismissLoading();
                    // Success is judged by a non-null user rather than by e being null.
                    if (user != null) {
                        finish();
                        startActivity(new Intent(LoginActivity.this, AccountIndexActivity.class));
                        App.logDebug("登录成功");
                        // This instance is registered too, so its own onEventMainThread also
                        // receives this event and calls finish again, which does nothing more
                        // after the finish above.
                        EventBus.getDefault().post(new AccountEvent(AccountEvent.LOGIN_SUCCESS));
                        BmobAccountManager.getInstance().updateAccountKey(password);
                    } else {
                        // Every failure is shown as an incorrect-password error on the password
                        // field, network errors included, with the server's code and message in a
                        // long toast.
                        passwordInput.setError(getString(R.string.error_incorrect_password));
                        passwordInput.requestFocus();
                        App.showToast("登录失败："+e.getErrorCode()+" - "+ e.getMessage(), Toast.LENGTH_LONG);
                        App.logDebug(e.toString() + "  --  " + e.getLocalizedMessage());
                        App.logDebug(e.toString() + "  --  " + e.getMessage());
                    }
                }
            });
        }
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
            startActivity(new Intent(this, SignInPhoneActivity.class));
        } else if (v.getId() == R.id.btn_login) {
            attemptLogin();
        } else if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_forgot) {
            startActivity(new Intent(this, ForgotPwdActivity.class));
        }
    }

    // Close this screen once a login success event arrives
    public void onEventMainThread(AccountEvent event) {
        if(event.getType().equals(AccountEvent.LOGIN_SUCCESS)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the register call in onCreate, so EventBus stops delivering
        // events to the destroyed activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
