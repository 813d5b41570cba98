/*
 * One slide-out frame, run through the view's post: applies the scroll offset that
 * SlideOutRunnable computed, then passes the shared layoutParams, whose y is already set, to the
 * window manager.
 */
package com.dorrevik.widget;

final class ScrollUpdateRunnable implements Runnable {

    final SlideOutRunnable slideOut;
    final int scrollY;

    ScrollUpdateRunnable(SlideOutRunnable slideOut, int scrollY) {
        this.slideOut = slideOut;
        this.scrollY = scrollY;
    }

    @Override
    public void run() {
        try {
            slideOut.view.setScrollY(scrollY);
            slideOut.view.windowManager.updateViewLayout(slideOut.view, slideOut.view.layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
