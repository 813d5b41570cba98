/*
 * When a preloader exists, loads it, copies its bitmap to the widget view and refreshes the
 * layout; otherwise clears the preloaded bitmap.
 */
package com.dorrevik.widget;

final class DataRefresher implements Runnable {
    final WidgetView widgetView;

    DataRefresher(WidgetView view) {
        this.widgetView = view;
    }

    @Override
    public final void run() {
        if (this.widgetView.preloader != null) {
            // Load first so the bitmap read next is the fresh one.
            this.widgetView.preloader.load();
            this.widgetView.preloadedBitmap = this.widgetView.preloader.bitmap;
            this.widgetView.refreshLayout(); // 刷新布局
        } else {
            this.widgetView.preloadedBitmap = null;
        }
    }
}
