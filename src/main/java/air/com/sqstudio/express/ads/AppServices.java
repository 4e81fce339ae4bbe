package air.com.sqstudio.express.ads;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;

import android.app.Activity;
import android.content.Context;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The app's outside services, set up from the settings file res/raw/app_config.json.
 */
public class AppServices {
    public final PromoManager orderStats;
    public final ScoreWall monitorStats = new ScoreWall();
    public final AdConfig adConfig;

    public AppServices(Context context) {
        JSONObject config;
        try {
            InputStream in = context.getResources().openRawResource(R.raw.app_config);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            config = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            App.logDebug("app_config: " + e);
            config = new JSONObject();
        }
        orderStats = new PromoManager(config);
        adConfig = new AdConfig(config);
    }

    public static AppServices getInstance() {
        return App.getInstance().services;
    }

    /**
     * Stand-in for the offer-wall SDK, which is not here: a points balance starting at 0.
     */
    public static class ScoreWall {
        private int score;

        public void queryScore(Activity activity) {
            EventBus.getDefault().post(new AccountEvent(AccountEvent.SCORE_UPDATED, score));
        }

        /**
         * There is no wall to show, so no points can be earned.
         */
        public void showScoreWall(Activity activity) {
        }

        public void spendScore(Activity activity, int points) {
            score -= points;
            queryScore(activity);
        }
    }
}
