/*
 * Wraps an OaidResultListener so that a result arriving after a timeout is dropped. If
 * isResultReceived is still false when the TimeoutScheduler delay ends, onTimeout forwards code
 * 197 with verdict "timeout". An onResult that comes first marks the result as received, cancels
 * the pending timeout and forwards the real values.
 */
package com.dorrevik.oaid;

import android.util.Log;

final class TimeoutOaidCallback implements OaidResultListener, TimeoutCallback {

    private static final String TAG = "OaidFacade";
    private final OaidResultListener delegate;

    private volatile boolean resultReceived;
    /**
     * volatile so that a flag set on one thread is seen by the thread running the other callback.
     */
    private volatile boolean timedOut;

    public TimeoutOaidCallback(OaidResultListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isResultReceived() {
        return resultReceived;
    }

    @Override
    public void onTimeout() {
        Log.e(TAG, "TimeoutOaidCallbackWrapper getOaid timeout!!!");
        timedOut = true;
        delegate.onResult(197, "timeout", null, null, null);
    }

    @Override
    public void onResult(int res, String verdict, String limitTracking, String expireDate, String oaid) {
        Log.e(TAG, "TimeoutOaidCallbackWrapper onOaidResult " + res + ", " + verdict + ", " + limitTracking);
        if (timedOut) {
            Log.e(TAG, "re-call onGotOaid after timeout");
            return;
        }
        Log.e(TAG, "TimeoutOaidCallbackWrapper onOaidResult after");
        resultReceived = true;
        TimeoutScheduler.cancel(this);
        delegate.onResult(res, verdict, limitTracking, expireDate, oaid);
    }
}
