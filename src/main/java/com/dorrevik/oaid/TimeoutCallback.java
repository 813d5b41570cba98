package com.dorrevik.oaid;

/**
 * What TimeoutScheduler asks of a callback it times: whether its result came, and what to do when
 * it did not in time.
 */
interface TimeoutCallback {
    boolean isResultReceived();

    void onTimeout();
}
