/*
 * A ListView that keeps a header view of its own, which is not one of its children, and measures,
 * lays out and draws that view by hand. dispatchDraw draws the header after the rows, so it sits
 * on top of them. updatePinnedHeader asks the adapter for the header state of the first visible
 * row, then places and fades the header to match. onLayout calls it, and other callers can call it
 * on scroll. Nothing happens unless the adapter implements PinnedHeaderAdapter.
 */
package air.com.sqstudio.express.common.ui.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws a section header pinned over its top. The adapter tells, for the first
 * visible row, whether the header is hidden (0), shown (1) or pushed up by the next section (2).
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {

        int getHeaderState(int position);

        void configureHeader(View header, int position, int alpha);
    }

    /**
     * Not added as a child, so the list neither measures nor draws it; the overrides below do
     * both.
     */
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private PinnedHeaderAdapter pinnedAdapter;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        // A fading edge would show through the header.
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        // Lays out again so onMeasure sizes the new header.
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter that does not implement PinnedHeaderAdapter leaves this null, and
        // updatePinnedHeader then returns at once.
        pinnedAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // The header is measured with the list's own size specs, so it can be as wide as the
            // list.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            // Reset to the top edge on every layout before updatePinnedHeader moves it.
            headerView.layout(0, 0, headerWidth, headerHeight);
            updatePinnedHeader(getFirstVisiblePosition());
        }
    }

    public void updatePinnedHeader(int position) {
        if (headerView == null || pinnedAdapter == null) {
            return;
        }
        switch (pinnedAdapter.getHeaderState(position)) {
            case 1:
                pinnedAdapter.configureHeader(headerView, position, 255);
                // Lays out again only when the header has moved, so a still header is not laid out
                // anew.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case 2:
                // The first child is the first visible row, whose bottom edge pushes the header.
                View first = getChildAt(0);
                if (first == null) {
                    break;
                }
                // The last row of a section pushes the header up as its bottom rises above it.
                int bottom = first.getBottom();
                // For example, a 60 px header over a row whose bottom is at 40 gives y = -20,
                // moving the header 20 px up.
                int y = bottom < headerHeight ? bottom - headerHeight : 0;
                // The same example gives 255 × 40 / 60 = 170, fading the header as it leaves; a
                // zero header height keeps it opaque and avoids dividing by zero.
                int alpha = headerHeight > 0 ? 255 * (headerHeight + y) / headerHeight : 255;
                pinnedAdapter.configureHeader(headerView, position, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
            default:
                // State 0, or any value other than 1 or 2, hides the header.
                headerVisible = false;
                break;
        }
        // Redraws so dispatchDraw shows the new position, alpha or hidden state.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after super.dispatchDraw, so the header covers the top rows.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
