package com.dorrevik.widget;

import android.app.Dialog;
import android.view.Window;

import com.dorrevik.util.R;

/**
 * The floating ball's hide-area listener: a ball let go over the hide area asks in a confirm
 * dialog whether to hide it.
 */
final class ConfirmDialogListener implements FloatingBallWindow.OnHideListener {
    final WidgetView widgetView;

    ConfirmDialogListener(WidgetView view) {
        this.widgetView = view;
    }

    @Override
    public void onHidden() {
        Dialog dialog = new Dialog(widgetView.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.float_hide_confirm);
        dialog.findViewById(R.id.float_hide_cancel).setOnClickListener(new CancelClickListener(this));
        dialog.findViewById(R.id.float_hide_ok).setOnClickListener(new DismissClickListener(this));
        widgetView.current = dialog;
        dialog.show();
    }
}
