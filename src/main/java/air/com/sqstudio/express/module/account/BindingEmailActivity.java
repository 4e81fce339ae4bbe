/*
 * Lets the signed-in user attach an email address to their Bmob account, or re-send verification
 * for an address already attached. A click on the send button runs submit. Submit validates the
 * field and then branches. The user's own unverified address goes to sendVerifyEmail, and their
 * own verified address is refused. Any other address is first looked up among all users and, if
 * unclaimed, handed to bindEmail. Both network paths disable the button and show a loading dialog,
 * and only their callbacks dismiss the dialog and, on failure, re-enable the button.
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
import air.com.sqstudio.express.common.util.StringUtils;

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

import de.greenrobot.event.EventBus;

import java.util.List;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

public class BindingEmailActivity extends AppActivity implements View.OnClickListener {

    private EditText emailInput;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_email);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        emailInput = (EditText) findViewById(R.id.txt_email);
        emailInput.setCompoundDrawables(MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.EMAIL_OUTLINE)
                .build(), null, null, null);

        ServerUserBean serverUserBean = BmobAccountManager.getInstance().getCurrentUser();
        // Prefill only when the account has an address that is still unverified, so pressing send
        // unchanged leads straight to sendVerifyEmail; a verified or missing address leaves the
        // field empty.
        if (serverUserBean != null && !StringUtils.isEmpty(serverUserBean.getEmail())
                && !serverUserBean.getEmailVerified()) {// 当前用用户的邮箱不为空并且未验证
            emailInput.setText(serverUserBean.getEmail());
        }

        sendButton = (Button) findViewById(R.id.btn_send_email);
        sendButton.setOnClickListener(this);

    }

    private void submit() {
        // reset errors
        emailInput.setError(null);

        // Store values at the time of the send
        String email = emailInput.getText().toString();

        //验证数据
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.error_field_required));
            emailInput.requestFocus();
            return;
        }

        // The format check comes after the empty check, so an empty field reports the
        // required-field error rather than the invalid-email one.
        if (!CommonUtils.isEmail(email)) {
            emailInput.setError(getString(R.string.error_invalid_email));
            emailInput.requestFocus();
            return;
        }

        ServerUserBean serverUserBean = BmobAccountManager.getInstance().getCurrentUser();
        if (email.equals(serverUserBean.getEmail())) {// 如果表单里的邮箱和当前用户邮箱相同，则判断是否验证
            if (serverUserBean.getEmailVerified()) {// 已经验证成功
                // The address is already this user's and verified, so nothing is sent; the button
                // stays enabled so the user can edit and try again.
                sendButton.setEnabled(true);
                emailInput.setError(getString(R.string.tip_email_exist));
                emailInput.requestFocus();
            } else {// 未验证，重新发送验证邮件
                sendVerifyEmail(email);
            }
        } else {// 用户更改了邮箱
            // Disabled before the query to block repeat clicks. It is re-enabled only on the
            // address-taken result or in bindEmail's failure callback.
            sendButton.setEnabled(false);
            LoadingDialog.showLoading(this);
            BmobQuery<ServerUserBean> query = new BmobQuery<>();
            query.addWhereEqualTo("email", email);
            // One result is enough to know the address is taken.
            query.setLimit(1);
            query.findObjects(new FindListener<ServerUserBean>() {
                @Override
                public void done(List<ServerUserBean> object, BmobException e) {
                    if (e == null && object.size() > 0) {// 邮箱已经存在
                        sendButton.setEnabled(true);
                        emailInput.setError(getString(R.string.tip_email_exist));
                        emailInput.requestFocus();
                        LoadingDialog.dismissLoading();
                    } else {// 邮箱不存在，进行绑定
                        // This branch runs both when no user has the address and when the lookup
                        // itself failed; in the failed case the error is only logged. The loading
                        // dialog stays open here and bindEmail's callback dismisses it.
                        bindEmail(email);
                        if (e != null) {
                            App.logDebug(e.getErrorCode() + ":" + e.getMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * 绑定新邮箱
     */
    private void bindEmail(final String email) {
        // A fresh bean carrying just the new email and a cleared verified flag; update applies it
        // to the record whose objectId is the current user's.
        ServerUserBean serverUserBean = new ServerUserBean();
        serverUserBean.setEmail(email);
        serverUserBean.setEmailVerified(false);
        final BmobUser user = BmobAccountManager.getInstance().getCurrentUser();
        serverUserBean.update(user.getObjectId(), new UpdateListener() {
            @Override
            public void done(BmobException e) {
                LoadingDialog.dismissLoading();
                if (e == null) {
                    // Mirror the server change on the local user object fetched above, so later
                    // reads of it see the new, unverified address.
                    user.setEmail(email);
                    user.setEmailVerified(false);
                    // Lets other AccountEvent subscribers react to the new binding.
                    EventBus.getDefault().post(new AccountEvent(AccountEvent.ACTION_EMAIL_BOUND));
                    findViewById(R.id.tv_info_send_email).setVisibility(View.VISIBLE);
                    App.showToast("绑定成功:" + BmobAccountManager.getInstance().isLoggedIn());
                } else {
                    // Re-enabled only on failure. After a successful bind the button stays
                    // disabled, so submit cannot run again on this screen.
                    sendButton.setEnabled(true);
                    emailInput.setError("绑定失败：" + e.getErrorCode() + " - " + e.getMessage());
                    emailInput.requestFocus();
                }
            }
        });

    }

    /**
     * 发送验证邮件
     */
    private void sendVerifyEmail(String email) {
        // Same guard as the lookup path: the button stays disabled unless the callback reports a
        // failure.
        sendButton.setEnabled(false);
        LoadingDialog.showLoading(this);
        BmobUser.requestEmailVerify(email, new UpdateListener() {
            @Override
            public void done(BmobException e) {
                LoadingDialog.dismissLoading();
                if (e == null) {
                    App.showToast("绑定成功");
                    findViewById(R.id.tv_info_send_email).setVisibility(View.VISIBLE);
                } else {
                    sendButton.setEnabled(true);
                    App.showToast("绑定失败");
                    emailInput.setError("绑定失败:" + e.getErrorCode() + " - " + e.getMessage());
                    emailInput.requestFocus();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_email) {
            submit();
        }
    }
}
