/* Stand-in for the GDT ads SDK (com.qq.e), which is not served: a banner that always loads, showing a blank view. */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    /** Seconds between reloads; the blank banner has nothing to reload. */
    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        listener.onADReceiv();
    }

    public void destroy() {
        removeAllViews();
    }
}
