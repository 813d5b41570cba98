package com.dorrevik.widget.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * A row of the list: the adapter's view over its menu. Swiping left moves the view out and the
 * menu in from the right edge, by the swiped distance up to the menu's width.
 */
public class SwipeMenuLayout extends FrameLayout {
    final View content;
    final SwipeMenuView menu;
    private final SwipeMenuListView list;
    int position;
    /** How far the menu is open, 0 to its width. */
    private float offset;

    SwipeMenuLayout(View content, SwipeMenuView menu, SwipeMenuListView list) {
        super(content.getContext());
        this.content = content;
        this.menu = menu;
        this.list = list;
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        addView(content);
        setOffset(0);
    }

    float getOffset() {
        return offset;
    }

    /** Follows the finger. */
    void setOffset(float value) {
        offset = Math.max(0, Math.min(value, menuWidth()));
        content.animate().cancel();
        menu.animate().cancel();
        content.setTranslationX(-offset);
        menu.setTranslationX(menuWidth() - offset);
    }

    /** Slides open or closed; the list keeps the open row. */
    void settle(boolean open) {
        offset = open ? menuWidth() : 0;
        content.animate().translationX(-offset).setDuration(200);
        menu.animate().translationX(menuWidth() - offset).setDuration(200);
        if (open) {
            list.openRow = this;
        } else if (list.openRow == this) {
            list.openRow = null;
        }
    }

    /** Closes at once, e.g. after the row slid out. */
    public void closeMenu() {
        clearAnimation();
        setOffset(0);
        if (list.openRow == this) {
            list.openRow = null;
        }
    }

    private int menuWidth() {
        int width = 0;
        for (int i = 0; i < menu.getChildCount(); i++) {
            width += menu.getChildAt(i).getLayoutParams().width;
        }
        return width;
    }
}
