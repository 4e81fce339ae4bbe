/* Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which is not served. */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
