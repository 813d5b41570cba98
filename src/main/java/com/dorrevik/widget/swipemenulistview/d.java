package com.dorrevik.widget.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One item of a row's menu: background, width, and a title and/or an icon.
 */
public class d {
    final Context context;
    Drawable background;
    int width;
    String title;
    int titleSize;
    int titleColor = Color.BLACK;
    int icon;

    public d(Context context) {
        this.context = context;
    }

    /** Background from a colour resource. */
    public void c(int colorResId) {
        background = context.getResources().getDrawable(colorResId, null);
    }

    public void a(Drawable background) {
        this.background = background;
    }

    /** Width in pixels. */
    public void d(int width) {
        this.width = width;
    }

    public void a(String title) {
        this.title = title;
    }

    /** Title size in sp. */
    public void a(int size) {
        titleSize = size;
    }

    /** White title, for a coloured background. */
    public void c() {
        titleColor = Color.WHITE;
    }

    /** Icon drawable resource. */
    public void b(int iconResId) {
        icon = iconResId;
    }
}
