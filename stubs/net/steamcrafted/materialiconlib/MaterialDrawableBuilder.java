/* Stand-in for the MaterialIconLib library (net.steamcrafted.materialiconlib), which is not served: builds a plain
 * placeholder, one solid round shape in the given colour and size, in place of the icon glyph. */
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class MaterialDrawableBuilder {

    public enum IconValue {
        ACCOUNT_OUTLINE, BARCODE_SCAN, CAMERA, CELLPHONE_IPHONE, EMAIL_OUTLINE, FORMAT_LIST_BULLETED,
        INFORMATION_OUTLINE, LOCK_OUTLINE, LOCK_RESET, MESSAGE_TEXT_OUTLINE, NOTE_OUTLINE, SETTINGS,
        SHARE_VARIANT, THUMB_UP_OUTLINE, TRUCK_DELIVERY
    }

    private final Context context;
    private int color = Color.BLACK;
    private int sizeDp = 24;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    /** The glyph is not drawn: every icon gives the same placeholder shape. */
    public MaterialDrawableBuilder setIcon(IconValue icon) {
        return this;
    }

    public MaterialDrawableBuilder setSizeDp(int sizeDp) {
        this.sizeDp = sizeDp;
        return this;
    }

    public Drawable build() {
        int px = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        shape.setSize(px, px);
        shape.setBounds(0, 0, px, px);
        return shape;
    }
}
