/* Stand-in for the BadgeView library (air.com.jauker.widget), which is not served: a small count shown over a
 * target view. */
package air.com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        int pad = dip(4);
        setPadding(pad, 0, pad, 0);
    }

    /** Puts the target in a frame at its place in its parent, with this badge on top. */
    public void setTargetView(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(getContext());
        parent.addView(frame, index, lp);
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT, match = ViewGroup.LayoutParams.MATCH_PARENT;
        frame.addView(target, new FrameLayout.LayoutParams(lp.width == wrap ? wrap : match, lp.height == wrap ? wrap : match));
        frame.addView(this, new FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP | Gravity.END));
    }

    /** Where the badge sits over its target. */
    public void setBadgeGravity(int gravity) {
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    public void setBackground(int radiusDip, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dip(radiusDip));
        shape.setColor(color);
        setBackground(shape);
    }

    /** Shows the count; 0 hides the badge. */
    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
        setVisibility(count == 0 ? GONE : VISIBLE);
    }

    private int dip(int dip) {
        return Math.round(dip * getResources().getDisplayMetrics().density);
    }
}
