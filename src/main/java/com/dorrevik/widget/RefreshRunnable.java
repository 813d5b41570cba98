/*
 * Runnable that calls the widget view's refreshState each time it runs.
 */
package com.dorrevik.widget;

final class RefreshRunnable implements Runnable {
    final WidgetView widgetView;

    RefreshRunnable(WidgetView view) {
        this.widgetView = view;
    }

    @Override
    public final void run() {
        this.widgetView.refreshState();
    }
}
