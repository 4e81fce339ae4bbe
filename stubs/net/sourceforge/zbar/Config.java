/* Stand-in for the zbar decoder (net.sourceforge.zbar), whose served build is Android-native code only:
 * the settings ImageScanner.setConfig takes. */
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 1;
    public static final int Y_DENSITY = 2;
}
