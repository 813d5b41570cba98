package com.dorrevik.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A yes/no question: a message with a positive and a negative button, each with its listener.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Activity activity) {
        super(activity);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, listener);
    }
}
