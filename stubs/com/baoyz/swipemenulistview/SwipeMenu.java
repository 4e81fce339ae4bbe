/* Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which is not served: the menu of one row. */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    final List<SwipeMenuItem> items = new ArrayList<>();
    private final int viewType;

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    /** The adapter view type of the row this menu is built for. */
    public int getViewType() {
        return viewType;
    }
}
