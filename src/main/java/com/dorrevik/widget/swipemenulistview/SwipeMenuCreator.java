package com.dorrevik.widget.swipemenulistview;

/**
 * Fills the menu of a row of the given view type.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu, int viewType);
}
