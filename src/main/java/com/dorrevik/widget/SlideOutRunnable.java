/*
 * Slides the hint out on a background thread, moving it up from marginTop in fourteen frames 15 ms
 * apart. It then posts the window removal.
 */
package com.dorrevik.widget;

final class SlideOutRunnable implements Runnable {

    final MsgHintView view;

    SlideOutRunnable(MsgHintView view) {
        this.view = view;
    }

    @Override
    public void run() {
        int i = 0;
        while (i < 200) {
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i += 15;
            // With marginTop 40 and height 140, i=15 gives y 27; i=90 gives -41, which becomes y 0
            // with a scroll of 41.
            view.layoutParams.y = view.marginTop - ((view.marginTop + view.layoutParams.height) * i) / 200;
            final int yOffset;
            if (view.layoutParams.y < 0) {
                yOffset = -view.layoutParams.y;
                view.layoutParams.y = 0;
            } else
                yOffset = 0;
            view.post(new ScrollUpdateRunnable(this, yOffset));
        }
        view.post(new RemoveViewRunnable(this));
    }
}
