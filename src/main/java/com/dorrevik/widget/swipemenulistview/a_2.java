package com.dorrevik.widget.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of one row: its items in order, left to right.
 */
public class a_2 {
    final Context context;
    final List<d> items = new ArrayList<>();

    public a_2(Context context) {
        this.context = context;
    }

    public void a(d item) {
        items.add(item);
    }
}
