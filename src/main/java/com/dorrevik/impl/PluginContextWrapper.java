package com.dorrevik.impl;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * Inflates the SDK's layouts; with one APK the context's own inflater does.
 */
public final class PluginContextWrapper {
    public static LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflater.from(ContextHelper.getPluginContext(context));
    }
}
