/* Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre), which is not served: an extension context.
 * The host sets the activity with setActivity and receives status events through setStatusListener;
 * dispatchStatusEventAsync hands each event to the listener on the calling thread. */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
    public interface StatusListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusListener listener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        if (listener != null) {
            listener.onStatusEvent(code, level);
        }
    }
}
