/*
 * Copies each frame's animated value into the widget view's animValue and requests a redraw, so
 * drawing picks up the latest value.
 */
package com.dorrevik.widget;

import android.animation.ValueAnimator;

final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final WidgetView widgetView;

    AnimationUpdateListener(WidgetView view) {
        this.widgetView = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The cast assumes the animator produces Float values.
        this.widgetView.animValue = (Float) animation.getAnimatedValue();
        this.widgetView.postInvalidate();
    }
}
