/*
 * On any system UI visibility change, clears the widget view's visible rectangle and lays the view
 * out again at the shared static screen size.
 */
package com.dorrevik.widget;

import android.view.View;

final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    final WidgetView widgetView;

    SystemUiListener(WidgetView view) {
        this.widgetView = view;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        this.widgetView.visibleRect.setEmpty(); // 清空显示区域
        this.widgetView.layoutForSize(WidgetView.screenSize.x, WidgetView.screenSize.y); // 刷新布局
    }

}
