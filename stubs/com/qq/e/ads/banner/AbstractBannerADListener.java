/* Stand-in for the GDT ads SDK (com.qq.e), which is not served: banner load callbacks. */
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {
    public abstract void onNoAD(AdError error);

    public abstract void onADReceiv();
}
