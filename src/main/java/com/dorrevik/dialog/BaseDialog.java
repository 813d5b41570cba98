/*
 * A Dialog that keeps the context it was built with and lets any number of dismiss listeners be
 * added, where Dialog itself holds only one.
 */
package com.dorrevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's dialogs: the context they were made with, and any number of dismiss listeners.
 */
public class BaseDialog extends Dialog {
    public Context mContext;
    private final List<DialogInterface.OnDismissListener> dismissListeners = new ArrayList<>();

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
        // A later call to setOnDismissListener would replace this fan-out, and the added listeners
        // would stop running.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Iterating over a copy lets a listener add another during dismissal without a
                // ConcurrentModificationException; one added that way runs only from the next
                // dismissal.
                for (DialogInterface.OnDismissListener l : new ArrayList<>(dismissListeners)) {
                    l.onDismiss(dialog);
                }
            }
        });
    }

    public void addOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListeners.add(listener);
    }
}
