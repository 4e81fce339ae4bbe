package air.com.sqstudio.express.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Runs an action given by number: 3 opens params as a web address; other numbers do nothing.
 */
public class ActionHandler {
    public static final int OPEN_URL = 3;

    public static void dispatch(int opt, Activity activity, String params) {
        if (opt == OPEN_URL) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(params)));
        }
    }
}
