/* Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which is not served: a ListView whose
 * rows open a row of menu buttons on a sideways swipe. Each row is a frame holding the menu and the adapter's view;
 * a swipe past half the menu width opens it, a tap on a button reports it, any other touch closes it. */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose rows slide sideways to show a menu; unlike the library, it has only this
 * two-argument constructor, snaps rows open and shut by translation instead of scrolling them, and
 * offers no swipe or menu-state listeners and no calls to open or close a menu from code.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returns false to close the menu, true to leave it open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuListener;
    // 1: swipe left, menu at the right side; -1: swipe right, menu at the left side.
    private int direction = 1;
    private final int slop;
    private float downX, downY, startOffset;
    // 0 undecided, 1 swiping, 2 passed on to the list, 3 swallowed (it closed a menu)
    private int mode;
    private Row touchRow, openRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuListener = listener;
    }

    /**
     * Takes 1 or -1 like the library's DIRECTION_LEFT and DIRECTION_RIGHT, but no such constants
     * are defined here.
     */
    public void setSwipeDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                mode = 0;
                View v = getChildAt(pointToPosition((int) x, (int) y) - getFirstVisiblePosition());
                touchRow = v instanceof Row ? (Row) v : null;
                if (openRow != null && (openRow != touchRow || !openRow.onMenu(x))) {
                    close();
                    mode = 3;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - downX;
                if (mode == 0 && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(y - downY)
                        && touchRow != null && touchRow.menuWidth > 0) {
                    mode = 1;
                    startOffset = touchRow.offset;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                } else if (mode == 0 && Math.abs(y - downY) > slop) {
                    mode = 2;
                }
                if (mode == 1) {
                    float end = -direction * touchRow.menuWidth;
                    touchRow.setOffset(Math.max(Math.min(0, end), Math.min(Math.max(0, end), startOffset + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == 1) {
                    boolean open = Math.abs(touchRow.offset) > touchRow.menuWidth / 2f;
                    // Unlike the library, which also opens a row on a quick fling, only a drag
                    // past half the menu width opens it here.
                    touchRow.setOffset(open ? -direction * touchRow.menuWidth : 0);
                    openRow = open ? touchRow : null;
                }
                break;
        }
        return mode == 1 || mode == 3 || super.dispatchTouchEvent(ev);
    }

    private void close() {
        openRow.setOffset(0);
        openRow = null;
    }

    private void onItemClick(Row row, int index) {
        boolean keepOpen = menuListener != null
                && menuListener.onMenuItemClick(getPositionForView(row), row.menu, index);
        if (!keepOpen && row == openRow) close();
    }

    private class Row extends FrameLayout {
        final SwipeMenu menu;
        final LinearLayout menuView;
        View content;
        int menuWidth;
        float offset;

        Row(SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            this.menu = menu;
            menuView = new LinearLayout(getContext());
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.background);
                button.setText(item.title);
                button.setTextSize(item.titleSize);
                button.setTextColor(item.titleColor);
                button.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
                final int index = i;
                button.setOnClickListener(b -> onItemClick(this, index));
                menuView.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
                menuWidth += item.width;
            }
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                    direction == 1 ? Gravity.END : Gravity.START));
        }

        void setContent(View view) {
            if (content == view) return;
            if (content != null) removeView(content);
            content = view;
            addView(view);
        }

        /** Moves the content by offset; the menu, kept just beside it, slides in from its side. */
        void setOffset(float offset) {
            this.offset = offset;
            content.setTranslationX(offset);
            menuView.setTranslationX(direction * menuWidth + offset);
        }

        boolean onMenu(float x) {
            return direction == 1 ? x >= getRight() - menuWidth : x < getLeft() + menuWidth;
        }
    }

    private class MenuAdapter extends BaseAdapter {
        final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = (Row) convertView;
            View content = inner.getView(position, row == null ? null : row.content, parent);
            if (row == null) {
                SwipeMenu menu = new SwipeMenu(inner.getItemViewType(position));
                // A creator must be set before rows are built, unlike the library, which skips
                // creating the menu when none is set.
                menuCreator.create(menu);
                row = new Row(menu);
            }
            row.setContent(content);
            if (row == openRow) openRow = null;
            row.setOffset(0);
            return row;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }
    }
}
