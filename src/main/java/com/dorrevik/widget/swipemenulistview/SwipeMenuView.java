package com.dorrevik.widget.swipemenulistview;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The menu view of a row: one view per item, side by side. A tap on an item goes to the list's
 * menu listener with the row's position and the item's index.
 */
public class SwipeMenuView extends LinearLayout {
    private final SwipeMenuListView list;

    SwipeMenuView(SwipeMenu menu, SwipeMenuListView list) {
        super(menu.context);
        this.list = list;
        setOrientation(HORIZONTAL);
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            TextView view = new TextView(menu.context);
            view.setGravity(Gravity.CENTER);
            view.setBackground(item.background);
            view.setText(item.title);
            view.setTextColor(item.titleColor);
            if (item.titleSize > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            }
            view.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(index);
                }
            });
            addView(view, new LayoutParams(item.width, LayoutParams.MATCH_PARENT));
        }
    }

    /** The row closes unless the listener answers true. */
    void onItemClick(int index) {
        SwipeMenuLayout row = (SwipeMenuLayout) getParent();
        if (list.itemListener == null || !list.itemListener.onMenuItemClick(this, row.position, index)) {
            row.settle(false);
        }
    }
}
