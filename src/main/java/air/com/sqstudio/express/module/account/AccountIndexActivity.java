/*
 * Builds the account screen from BmobAccountManager. onCreate wires every button to one click
 * handler, and onResume re-reads the manager each time the page comes back to the front. Which
 * controls show follows the signed-in state. Signing out also posts a LOGOUT AccountEvent on the
 * default EventBus before the page closes.
 */
package air.com.sqstudio.express.module.account;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.bmob.ServerUserBean;
import air.com.sqstudio.express.common.ui.AppActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

/**
 * The account page: who is signed in and the VIP state, with the screens that act on the account.
 * Signed out, it offers the login screen instead.
 */
public class AccountIndexActivity extends AppActivity implements View.OnClickListener {

    /**
     * Shows the display name, or the not-logged-in text.
     */
    private TextView nameText;
    /**
     * Shows the VIP level and end date, the no-account text, or nothing when signed out.
     */
    private TextView vipText;
    /**
     * Reads renew or open VIP, and its text is set only while signed in.
     */
    private TextView openVipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_index);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_account);

        nameText = (TextView) findViewById(R.id.tv_big_title);
        vipText = (TextView) findViewById(R.id.tv_sub_title);
        openVipButton = (TextView) findViewById(R.id.btn_open_vip);

        // Every button shares onClick, which tells them apart by view id.
        openVipButton.setOnClickListener(this);
        findViewById(R.id.btn_change_pwd).setOnClickListener(this);
        findViewById(R.id.btn_binding_phone).setOnClickListener(this);
        findViewById(R.id.btn_binding_email).setOnClickListener(this);
        findViewById(R.id.btn_score).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate picks up a login, VIP purchase or profile change
        // made on a screen started from this one.
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        BmobAccountManager manager = BmobAccountManager.getInstance();
        boolean logined = manager.isLoggedIn();
        if (logined) {
            ServerUserBean user = manager.getCurrentUser();
            nameText.setText(user.getUserDisplayName());
            if (user.isVip()) {
                // Built as the level's label, a colon and a space, then getDate() of the end date;
                // getAccountToDate() is read only for VIP users.
                vipText.setText(manager.getAccountLevel().getLabel() + ": " + user.getAccountToDate().getDate());
                openVipButton.setText(R.string.activity_title_renew_vip);
            } else {
                vipText.setText(R.string.txt_you_no_account);
                openVipButton.setText(R.string.activity_title_open_vip);
            }
        } else {
            nameText.setText(R.string.txt_not_logged_in);
            // Clearing the VIP line stops text from an earlier signed-in refresh from staying on
            // screen.
            vipText.setText("");
        }
        // The action group and the login button are mutually exclusive: whenever one is visible,
        // the other is gone.
        findViewById(R.id.ly_account_actions).setVisibility(logined ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_login).setVisibility(logined ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.btn_open_vip:
                startActivity(new Intent(this, OpenVIPActivity.class));
                break;
            case R.id.btn_change_pwd:
                startActivity(new Intent(this, ChangePwdActivity.class));
                break;
            case R.id.btn_binding_phone:
                startActivity(new Intent(this, BindingPhoneActivity.class));
                break;
            case R.id.btn_binding_email:
                startActivity(new Intent(this, BindingEmailActivity.class));
                break;
            case R.id.btn_score:
                startActivity(new Intent(this, ScoreAccountActivity.class));
                break;
            case R.id.btn_login:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.btn_logout:
                // The local sign-out runs before the event is posted, so any subscriber that
                // queries the manager sees the signed-out state.
                BmobAccountManager.getInstance().logout();
                EventBus.getDefault().post(new AccountEvent(AccountEvent.LOGOUT));
                finish();
                break;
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
}
