/*
 * Sets the hint's icon from an image file decoded at path; BitmapLoadCallback posts it to the
 * view's handler after a load.
 */
package com.dorrevik.widget;

import android.graphics.drawable.Drawable;

final class SetDrawableRunnable implements Runnable {

    final BitmapLoadCallback callback;
    final String path;

    SetDrawableRunnable(BitmapLoadCallback callback, String path) {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void run() {
        callback.view.iconView.setImageDrawable(Drawable.createFromPath(path));
    }

}
