package com.dorrevik.util;

import android.util.Log;

/**
 * The SDK's log: debug and error lines under the tag "dorrevik" unless one is given.
 */
public final class LogUtil2 {
    private static final String TAG = "dorrevik";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
