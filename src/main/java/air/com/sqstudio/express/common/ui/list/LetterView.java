/*
 * A vertical bar drawn as 27 cells of equal height, holding the favourites symbol and A to Z. A
 * touch or slide turns the finger's y position into a cell index. The listener is called only when
 * that index changes, and the chosen letter is drawn in bold. Lifting or cancelling the touch
 * clears the highlight.
 */
package air.com.sqstudio.express.common.ui.list;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.constants.ApiConstants;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical bar of the section letters, the favourites symbol first. Touching or sliding over a
 * letter reports it.
 */
public class LetterView extends View {

    public interface OnLetterSelectedListener {

        void onLetterSelected(String letter);
    }

    /**
     * Index 0 is the symbol and indices 1 to 26 are A to Z, so the touch and drawing maths both
     * divide by 27.
     */
    private static final String[] LETTERS = new String[27];

    static {
        LETTERS[0] = ApiConstants.LIKE_SYMBOL;
        for (int i = 0; i < 26; i++) {
            LETTERS[i + 1] = String.valueOf((char) ('A' + i));
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterSelectedListener listener;
    private int selectedIndex = -1;

    public LetterView(Context context) {
        this(context, null);
    }

    public LetterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(ContextCompat.getColor(context, R.color.secondary_text));
    }

    public void setOnItemClickListener(OnLetterSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a view 540 px high gives 20 px cells.
        float cell = (float) getHeight() / LETTERS.length;
        // Text is 80% of the cell but no larger than 12 sp; a 20 px cell gives 16 px unless 12 sp
        // is smaller on the device.
        paint.setTextSize(Math.min(cell * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
        float x = getWidth() / 2f;
        // Centres each letter vertically in its cell.
        float offset = cell / 2 - (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            // Only the cell under the finger is bold; -1 matches none.
            paint.setFakeBoldText(i == selectedIndex);
            canvas.drawText(LETTERS[i], x, cell * i + offset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Maps y to a cell, for example y = 100 in a 540 px view gives 100 / 540 × 27 = 5,
                // which is "E".
                int index = (int) (event.getY() / getHeight() * LETTERS.length);
                // Clamped because a slide keeps reporting y outside the view, which would
                // otherwise give -1 or 27.
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                // The listener and a redraw run only when the finger enters a new cell, not on
                // every move event.
                if (index != selectedIndex) {
                    selectedIndex = index;
                    if (listener != null) {
                        listener.onLetterSelected(LETTERS[index]);
                    }
                    invalidate();
                }
                // Returning true on ACTION_DOWN is what makes the view receive the following move
                // and up events.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // -1 means no cell is highlighted after the redraw.
                selectedIndex = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
