/* Stand-in for the zbar decoder (net.sourceforge.zbar), whose served build is Android-native code only:
 * a frame of "Y800" data (8-bit grey, one byte a pixel, row by row; only the first width*height bytes are read). */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
