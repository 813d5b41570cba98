/*
 * Last step of the slide-out, run through the view's post: removes the hint window, then tells its
 * listener the hint was dismissed; any failure is only printed.
 */
package com.dorrevik.widget;

final class RemoveViewRunnable implements Runnable {

    final SlideOutRunnable slideOut;

    RemoveViewRunnable(SlideOutRunnable slideOut) {
        this.slideOut = slideOut;
    }

    @Override
    public void run() {
        try {
            slideOut.view.windowManager.removeView(slideOut.view);
            MsgHintView.notifyListener(slideOut.view.listener, slideOut.view.message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
