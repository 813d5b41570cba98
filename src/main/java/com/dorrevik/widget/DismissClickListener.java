/*
 * Clicking dismiss closes the widget view's current dialog and then calls its onDismissed handler,
 * in that order.
 */
package com.dorrevik.widget;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    final ConfirmDialogListener listener;

    DismissClickListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        this.listener.widgetView.current.dismiss();
        this.listener.widgetView.onDismissed(); // 消失处理
    }
}
