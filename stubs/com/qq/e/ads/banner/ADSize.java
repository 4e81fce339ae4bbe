/* Stand-in for the GDT ads SDK (com.qq.e), which is not served: banner sizes. */
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
