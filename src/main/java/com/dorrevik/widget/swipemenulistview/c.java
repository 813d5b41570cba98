package com.dorrevik.widget.swipemenulistview;

/**
 * Fills the menu of a row of the given view type.
 */
public interface c {
    void a(a_2 menu, int viewType);
}
