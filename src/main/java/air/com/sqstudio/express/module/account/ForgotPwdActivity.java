/*
 * Shows two recovery options, each starting its own screen with an explicit intent while this
 * chooser stays underneath on the back stack. It is registered on the default EventBus from
 * onCreate until onDestroy, so it can be closed from elsewhere by an AccountEvent, delivered on
 * the main thread.
 */
package air.com.sqstudio.express.module.account;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.ui.AppActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import de.greenrobot.event.EventBus;

/**
 * Chooser between email-based and phone-based password recovery. Each option opens its own screen
 * on top of this one.
 */
public class ForgotPwdActivity extends AppActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // The Up arrow this enables is handled in onOptionsItemSelected, which finishes the
            // screen rather than navigating to a declared parent.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.ly_find_pwd_email).setOnClickListener(this);
        findViewById(R.id.ly_find_pwd_phone).setOnClickListener(this);

        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Any other menu item goes to AppActivity's handling unchanged.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ly_find_pwd_email) {
            // This screen is not finished here, so pressing back on a recovery screen returns to
            // this chooser.
            startActivity(new Intent(this, ForgotPwdEmailActivity.class));
        } else if (v.getId() == R.id.ly_find_pwd_phone) {
            startActivity(new Intent(this, ForgotPwdPhoneActivity.class));
        }
    }

    /**
     * Closes this chooser on ACTION_FINISH_FORGOT_PWD. Other actions are ignored.
     */
    public void onEventMainThread(AccountEvent accountEvent) {
        if (accountEvent.getAction().equals(AccountEvent.ACTION_FINISH_FORGOT_PWD)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops events from reaching a destroyed activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
