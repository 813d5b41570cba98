/*
 * Once the loader reports completion, fetches up to count bitmaps from the widget view's loader by
 * URL and caches each non-null one under the matching name; nothing happens unless preload was
 * set.
 */
package com.dorrevik.widget;

import android.graphics.Bitmap;

import com.dorrevik.util.image.BitmapLoader;

import java.util.List;

final class BitmapPreloadCallback implements BitmapLoader.LoadListener {
    final WidgetView widgetView;
    final boolean preload;
    final int count;
    final List<String> urls;
    final List<String> names;

    BitmapPreloadCallback(WidgetView view, boolean preload, int count, List<String> urls, List<String> names) {
        this.widgetView = view;
        this.preload = preload;
        this.count = count;
        this.urls = urls;
        this.names = names;
    }

    @Override
    public final void onLoaded() {
        if (this.preload) {
            // urls and names are read at the same index, so both need at least count entries.
            for (int i = 0; i < this.count; i++) {
                Bitmap bitmap = this.widgetView.loader.loadBitmap(this.urls.get(i));
                if (bitmap != null) {
                    this.widgetView.cacheBitmap(this.count, bitmap,
                            this.names.get(i));
                }
            }
        }
    }
}
