/*
 * Lets the signed-in user change their password on the Bmob backend. changePassword checks the
 * three fields in order, stopping at the first problem and marking that field. It then sends the
 * old and new passwords to Bmob. On success it opens the login screen, logs out and posts a
 * password-changed AccountEvent. This activity is itself registered on EventBus, so that post is
 * what closes it.
 */
package air.com.sqstudio.express.module.account;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.ui.LoadingDialog;
import air.com.sqstudio.express.common.util.CommonUtils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import de.greenrobot.event.EventBus;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

public class ChangePwdActivity extends AppActivity implements View.OnClickListener {
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        oldPasswordInput = (EditText) findViewById(R.id.txt_old_password);
        newPasswordInput = (EditText) findViewById(R.id.txt_password);
        confirmPasswordInput = (EditText) findViewById(R.id.txt_confirm_password);

        oldPasswordInput.setCompoundDrawables(MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.LOCK_OUTLINE)
                .build(), null, null, null);

        newPasswordInput.setCompoundDrawables(MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.LOCK_RESET)
                .build(), null, null, null);

        confirmPasswordInput.setCompoundDrawables(MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.LOCK_RESET)
                .build(), null, null, null);

        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void changePassword() {
        // reset errors
        oldPasswordInput.setError(null);
        newPasswordInput.setError(null);
        confirmPasswordInput.setError(null);

        // Store values at the time of the change attempt.
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // Checks run top to bottom and return at the first failure, so at most one field shows an
        // error, and that field gets focus.
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordInput.setError(getString(R.string.error_field_required));
            oldPasswordInput.requestFocus();
            return;
        }

        // The old password is format-checked too, so a value for which
        // CommonUtils.hasMoreThanFiveChars returns false never reaches the server.
        if (!CommonUtils.hasMoreThanFiveChars(oldPassword)) {
            oldPasswordInput.setError(getString(R.string.error_invalid_password));
            oldPasswordInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(newPassword)) {
            newPasswordInput.setError(getString(R.string.error_field_required));
            newPasswordInput.requestFocus();
            return;
        }

        if (!CommonUtils.hasMoreThanFiveChars(newPassword)) {
            newPasswordInput.setError(getString(R.string.error_invalid_password));
            newPasswordInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordInput.setError(getString(R.string.error_field_required));
            confirmPasswordInput.requestFocus();
            return;
        }

        // Exact, case-sensitive match: "Secret1" and "secret1" are reported as different.
        if (!confirmPassword.equals(newPassword)) {
            confirmPasswordInput.setError(getString(R.string.error_same_password));
            confirmPasswordInput.requestFocus();
            return;
        }
        LoadingDialog.showLoading(this);
        // Any failure, such as the server rejecting the old password, arrives as a non-null
        // exception in done.
        BmobUser.updateCurrentUserPassword(oldPassword, newPassword, new UpdateListener() {
            @Override
            public void done(BmobException e) {
                LoadingDialog.dismissLoading();
                if (e == null) {
                    App.showToast("密码修改成功，可以用新密码进行登录啦");
                    // The login screen is started before logout and before the event post, so it
                    // already exists when this screen and other subscribers finish on the
                    // password-changed action.
                    startActivity(new Intent(ChangePwdActivity.this, LoginActivity.class));
                    BmobAccountManager.getInstance().logout();
                    // This activity's own onEventMainThread also receives this event and finishes
                    // the screen.
                    EventBus.getDefault().post(new AccountEvent(AccountEvent.ACTION_PASSWORD_CHANGED));
                } else {
                    App.showToast("修改失败:" + e.getMessage());
                    // The error is shown on the old-password field whichever part failed.
                    oldPasswordInput.setError("修改失败:" + e.getMessage());
                    oldPasswordInput.requestFocus();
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
            changePassword();
        }
    }

    /**
     * EventBus 2 calls this on the main thread for every AccountEvent; only the password-changed
     * action closes the screen.
     */
    public void onEventMainThread(AccountEvent accountEvent) {
        if (accountEvent.getAction().equals(AccountEvent.ACTION_PASSWORD_CHANGED)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the bus from delivering events to a destroyed activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
