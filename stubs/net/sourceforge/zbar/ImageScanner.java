/* Stand-in for the zbar decoder (net.sourceforge.zbar), whose served build is Android-native code only:
 * decodes through ZXing (com.google.zxing:core). X_DENSITY > 0 reads the frame as it is, Y_DENSITY > 0 also
 * reads it turned 90 degrees (codes lying across a landscape camera frame); ENABLE 0 finds nothing.
 * Settings apply to every symbology, whatever symbol type is given. */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.Collections;
import java.util.Map;

public class ImageScanner {
    private static final Map<DecodeHintType, ?> HINTS = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private final GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());
    private boolean enabled = true;
    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbol, int config, int value) {
        if (config == Config.ENABLE) {
            enabled = value != 0;
        } else if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        }
    }

    /** Returns the number of codes found, 0 for none. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (enabled && xDensity > 0) {
            decode(image.data, image.width, image.height);
        }
        if (enabled && yDensity > 0 && results.size() == 0) {
            int w = image.width, h = image.height;
            byte[] turned = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    turned[x * h + h - 1 - y] = image.data[y * w + x];
                }
            }
            decode(turned, h, w);
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private void decode(byte[] grey, int w, int h) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(grey, w, h, 0, 0, w, h, false)));
        try {
            for (Result r : reader.decodeMultiple(bitmap, HINTS)) {
                results.symbols.add(new Symbol(r.getText()));
            }
        } catch (NotFoundException e) {
            // nothing in this direction
        }
    }
}
