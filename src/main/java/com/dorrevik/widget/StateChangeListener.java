/*
 * Callback that reports a change in visibility as a boolean.
 */
package com.dorrevik.widget;

public interface StateChangeListener {
    public void onStateChanged(boolean visible);
}
