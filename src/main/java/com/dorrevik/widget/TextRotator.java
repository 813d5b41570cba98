/*
 * Cycles a TextSwitcher through a list of texts, sliding each new text up from below while the old
 * one leaves through the top. start shows the first text, builds the slide animations from the
 * switcher's height and schedules rotateTask on a Handler. Each run of the task shows the next
 * text and re-schedules itself until stop removes it.
 */
package com.dorrevik.widget;

import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;

import java.util.List;

public final class TextRotator {
	private List<CharSequence> texts;
	private int index = 0;
	private TextSwitcher switcher;
	private TranslateAnimation inAnimation;
	private TranslateAnimation outAnimation;
	/**
	 * Delay before the first change; later changes wait twice this long.
	 */
	private int intervalMs = 2000;
	/**
	 * Bound to the Looper of the thread that builds the rotator, so rotateTask runs on that
	 * thread.
	 */
	private Handler handler = new Handler();

	public TextRotator(TextSwitcher switcher, List<CharSequence> texts) {
		this.switcher = switcher;
		this.texts = texts;
	}

	private void restartRotation() {
		stop();
		handler.postDelayed(rotateTask, intervalMs);
	}

	/**
	 * Removes any pending rotateTask; when none is queued this has no effect.
	 */
	public final void stop() {
		handler.removeCallbacks(rotateTask);
	}

	@SuppressWarnings("unused")
	private int getIndex() {
		return index;
	}

	@SuppressWarnings("unused")
	private TextRotator setTexts(List<CharSequence> texts) {
		this.texts = texts;
		return this;
	}

	@SuppressWarnings("unused")
	private void setInterval(int intervalMs) {
		this.intervalMs = intervalMs;
	}

	public final void start() {
		index = 0;
		// The list must not be empty, since index 0 is read directly.
		switcher.setText(texts.get(0));

		int height = switcher.getHeight();
		// Before layout the height is 0, so the switcher is measured with unspecified size to get
		// the slide distance.
		if (height <= 0) {
			switcher.measure(0, 0);
			height = switcher.getMeasuredHeight();
		}

		// New text starts one height below and moves to 0; old text moves from 0 to one height
		// above; each takes 200 ms.
		inAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, height,
                Animation.ABSOLUTE, 0);
        inAnimation.setDuration(200);
        outAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -height);
        outAnimation.setDuration(200);
        
        switcher.setInAnimation(inAnimation);
        switcher.setOutAnimation(outAnimation);
        
		// Clearing first keeps repeated start calls from queuing several tasks.
		stop();
		handler.postDelayed(rotateTask, intervalMs);
	}

	@SuppressWarnings("unused")
	private void updateAnimations() {
		int height = switcher.getHeight();
		if (height <= 0) {
			switcher.measure(0, 0);
			height = switcher.getMeasuredHeight();
		}

		inAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, height,
                Animation.ABSOLUTE, 0);
        inAnimation.setDuration(200);
        outAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -height);
        outAnimation.setDuration(200);
	}

	private void advance() {
        index++;
        // Wraps after the last text: with 3 texts the index runs 0, 1, 2, 0.
        index %= texts.size();
        switcher.setText(texts.get(index));
	}

	private Runnable rotateTask = new Runnable() {
		@Override
        public void run() {
            advance();
            // With the default 2000 the first change comes after 2 s and each later one after 4 s.
            handler.postDelayed(rotateTask, intervalMs * 2);
        }
	};
}
