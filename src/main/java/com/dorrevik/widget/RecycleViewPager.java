package com.dorrevik.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A ViewPager that remembers when it was last touched and tells a listener about taps.
 */
public class RecycleViewPager extends ViewPager {
    /** System time in ms of the last touch event. */
    public long lastTouchTime;
    public OnItemClickListener onItemClickListener;
    private final GestureDetector tapDetector;

    public interface OnItemClickListener {
        void onItemClick();
    }

    public RecycleViewPager(Context context) {
        super(context);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick();
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Seen before the pages and the paging get the event, so a tap on a page's own view counts.
        lastTouchTime = System.currentTimeMillis();
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
