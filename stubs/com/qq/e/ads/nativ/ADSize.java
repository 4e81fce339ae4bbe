/* Stand-in for the GDT ads SDK (com.qq.e), which is not served: a native ad size in dp. */
package com.qq.e.ads.nativ;

public class ADSize {
    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
