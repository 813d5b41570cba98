package com.dorrevik.impl;

import android.content.Context;

/**
 * The SDK ships in the app's own APK here, so the plugin's and the host's resources are both the
 * app's: each context is the one handed in.
 */
public final class ContextHelper {
    public static Context getPluginContext(Context context) {
        return context;
    }

    public static Context getHostContext(Context context) {
        return context;
    }
}
