/*
 * Arms one delayed timeout per TimeoutCallback on the main looper and keeps each pending Runnable
 * in a map so that cancel can remove it. The Handler is created on the first schedule call, and
 * cancel does nothing before that.
 */
package com.dorrevik.oaid;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

final class TimeoutScheduler {

    private static Handler handler;
    private static final Map<TimeoutCallback, Runnable> pendingCallbacks = new HashMap<>();

    // Fires onTimeout after 3 seconds unless a result has arrived by then
    public static void schedule(final TimeoutCallback callback) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (!callback.isResultReceived()) {
                    callback.onTimeout();
                }
                // Removes the map entry once the timeout has fired or been skipped, so the
                // callback is no longer held.
                cancel(callback);
            }
        };
        handler.postDelayed(runnable, 3000L);
        pendingCallbacks.put(callback, runnable);
    }

    public static void cancel(TimeoutCallback callback) {
        if (handler == null) {
            return;
        }
        Runnable runnable = pendingCallbacks.remove(callback);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
