package com.dorrevik.widget.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One item of a row's menu: background, width, and a title and/or an icon.
 */
public class SwipeMenuItem {
    final Context context;
    Drawable background;
    int width;
    String title;
    int titleSize;
    int titleColor = Color.BLACK;
    int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /** Background from a colour resource. */
    public void setBackground(int colorResId) {
        background = context.getResources().getDrawable(colorResId, null);
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** Width in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Title size in sp. */
    public void setTitleSize(int size) {
        titleSize = size;
    }

    /** White title, for a coloured background. */
    public void setWhiteTitle() {
        titleColor = Color.WHITE;
    }

    /** Icon drawable resource. */
    public void setIcon(int iconResId) {
        icon = iconResId;
    }
}
