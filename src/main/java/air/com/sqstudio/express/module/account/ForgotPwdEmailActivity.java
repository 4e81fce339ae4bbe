/*
 * Lets a user ask for a password-reset email. A tap on the send button checks the typed address
 * locally, then queries the user table for a row whose email field matches. Only when such a row
 * exists does it ask Bmob to send the reset mail. The two network steps are chained through
 * callbacks, so sendResetEmail runs only after a lookup that found at least one user. The send
 * button is disabled once validation passes and re-enabled on every failure path, so only one
 * request runs at a time; on success it stays disabled and an info text is shown instead.
 */
package air.com.sqstudio.express.module.account;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.bmob.ServerUserBean;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.ui.LoadingDialog;
import air.com.sqstudio.express.common.util.CommonUtils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import java.util.List;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

// Activity for reset password by email
public class ForgotPwdEmailActivity extends AppActivity implements View.OnClickListener {

    private EditText emailView;
    private Button sendBtn;

    /**
     * Inflates the layout, turns on the toolbar's up arrow (handled in onOptionsItemSelected),
     * puts an email icon on the input and routes send-button taps to onClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd_email);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        emailView = (EditText) findViewById(R.id.txt_email);
        Drawable drawable = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.EMAIL_OUTLINE)
                .build();
        emailView.setCompoundDrawables(drawable, null, null, null);

        sendBtn = (Button) findViewById(R.id.btn_send_email);
        sendBtn.setOnClickListener(this);
    }

    /**
     * The order of checks matters: an empty field is reported as required before the format check
     * runs. Each failure puts the error on the email field and focuses it, and nothing is sent to
     * the server.
     */
    private void checkEmailAndReset() {

        emailView.setError(null);
        final String email = emailView.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            emailView.requestFocus();
        } else if (!CommonUtils.isEmail(email)) {
            emailView.setError(getString(R.string.error_invalid_email));
            emailView.requestFocus();
        } else {
            // Disabled before the query so repeated taps cannot start parallel lookups; each
            // branch of the callback below either re-enables it or goes on to sendResetEmail.
            sendBtn.setEnabled(false);

            BmobQuery<ServerUserBean> bmobQuery = new BmobQuery<>();
            bmobQuery.addWhereEqualTo("email", email);
            // Only whether an account exists matters, so one matching row is enough.
            bmobQuery.setLimit(1);
            bmobQuery.findObjects(new FindListener<ServerUserBean>() {

                @Override
                public void done(List<ServerUserBean> object, BmobException e) {
                    // Success needs both no error and a non-empty list; an empty list with no
                    // error means no account has this email, which is shown as a fixed message on
                    // the field.
                    if (e == null && object.size() > 0) {
                        sendResetEmail(email);
                    } else {
                        sendBtn.setEnabled(true);
                        emailView.requestFocus();
                        if (e != null) {
                            App.logDebug(e.getErrorCode() + ":" + e.getMessage());
                            emailView.setError(e.getErrorCode() + ":" + e.getMessage());
                        } else {
                            emailView.setError("邮箱未绑定");
                        }
                    }
                }
            });
        }
    }

    /**
     * The loading dialog shown here is dismissed first in the callback whatever the outcome; on
     * success the button is left disabled so the same address is not submitted again.
     */
    private void sendResetEmail(String email) {
        LoadingDialog.showLoading(this);
        BmobUser.resetPasswordByEmail(email, new UpdateListener() {

            @Override
            public void done(BmobException e) {
                LoadingDialog.dismissLoading();
                if (e == null) {
                    App.showToast("重置密码请求成功");
                    findViewById(R.id.tv_info_send_email).setVisibility(View.VISIBLE);
                } else {
                    sendBtn.setEnabled(true);
                    App.showToast("重置失败");
                    emailView.setError("重置失败:" + e.getErrorCode() + " - " + e.getMessage());
                    emailView.requestFocus();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_email) {
            checkEmailAndReset();
        }
    }
}
