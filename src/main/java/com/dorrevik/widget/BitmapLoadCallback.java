/*
 * Handles the avatar-URL icon load for a hint and puts the result into the hint's iconView,
 * falling back to the default icon when no bitmap arrives.
 */
package com.dorrevik.widget;

import android.graphics.Bitmap;

import com.dorrevik.util.R;
import com.dorrevik.util.image.BitmapLoader;

final class BitmapLoadCallback implements BitmapLoader.Callback {

    final MsgHintView view;
    final BitmapLoader loader;
    final String url;

    BitmapLoadCallback(MsgHintView view, BitmapLoader loader, String url) {
        this.view = view;
        this.loader = loader;
        this.url = url;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            // The passed bitmap is not used; the icon is decoded again from the cache path for url
            // on the view's handler.
            String filePath = BitmapLoader.getCachePath(url);
            view.handler.post(new SetDrawableRunnable(this, filePath));
        } else {
            view.iconView.setImageResource(R.drawable.msg_icon_default);
        }
    }
}
