/*
 * Handles the hint's close button: it records a tracking event against the host context and
 * dismisses whichever hint is current.
 */
package com.dorrevik.widget;

import android.view.View;

import com.dorrevik.util.EventTracker;

final class CloseClickListener implements View.OnClickListener {
    final MsgHintView owner;

    CloseClickListener(MsgHintView owner) {

        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        EventTracker.onEvent(owner.hostContext, "A013");
        MsgHintView.dismissCurrent();
    }
}
