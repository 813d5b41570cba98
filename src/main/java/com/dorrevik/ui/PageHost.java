package com.dorrevik.ui;

import android.content.Context;

/**
 * A screen of the SDK that hosts popups; its caller hands it in.
 */
public interface PageHost {
    Context getContext();
}
