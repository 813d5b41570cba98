package com.dorrevik.util;

import android.content.Context;
import android.util.Log;

/**
 * Records the SDK's statistics events. Here an event is written to the log under the tag
 * "EventTracker", with its label when it has one.
 */
public final class EventTracker {
    public static final String TAG = "EventTracker";

    public static void onEvent(Context context, String id) {
        Log.i(TAG, id);
    }

    public static void onEvent(Context context, String id, String label) {
        Log.i(TAG, id + ":" + label);
    }
}
