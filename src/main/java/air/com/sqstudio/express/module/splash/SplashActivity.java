/*
 * Shows activity_splash, then after 800 ms starts IndexActivity and finishes itself.
 */
package air.com.sqstudio.express.module.splash;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.module.index.IndexActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Launcher: shows the app title briefly, then opens the waybill list.
 */
public class SplashActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // A Handler created in onCreate posts to the main thread; finishing keeps the splash out
        // of the back stack, so back from the list does not return to it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, IndexActivity.class));
                finish();
            }
        }, 800);
    }
}
