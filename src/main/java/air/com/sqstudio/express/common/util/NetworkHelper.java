/*
 * Answers connectivity questions from the system ConnectivityManager, which is looked up through
 * the App instance on every call and not cached, and shows a plain OK dialog when there is no
 * network.
 */
package air.com.sqstudio.express.common.util;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

public class NetworkHelper {
    private static final NetworkHelper instance = new NetworkHelper();

    public static NetworkHelper getInstance() {
        return instance;
    }

    /**
     * getActiveNetworkInfo() returns null when no network is active, which both callers treat as
     * disconnected or "NONE".
     */
    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public boolean isDisconnected() {
        NetworkInfo info = activeNetwork();
        return info == null || !info.isConnected();
    }

    /**
     * The active network's type name (e.g. WIFI, MOBILE), or NONE.
     */
    public String getNetworkType() {
        NetworkInfo info = activeNetwork();
        return info == null ? "NONE" : info.getTypeName();
    }

    /**
     * The null button listener means OK only dismisses the dialog.
     */
    public void showNoNetworkDialog(Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.alert_title_defult)
                .setMessage(R.string.txt_reason_no_net).setPositiveButton(android.R.string.ok, null).show();
    }
}
