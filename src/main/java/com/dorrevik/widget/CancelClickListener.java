/*
 * Clicking cancel marks the widget view as unread, then dismisses the dialog it currently holds,
 * reaching the view through the confirm-dialog listener.
 */
package com.dorrevik.widget;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final ConfirmDialogListener listener;

    CancelClickListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        this.listener.widgetView.setRead(false);
        this.listener.widgetView.current.dismiss();
    }
}
