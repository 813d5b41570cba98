package com.dorrevik.impl;

import android.app.Activity;

/**
 * The SDK's start: the game calls init with its activity and app id.
 */
public final class Dorrevik {
    private static Dorrevik instance;

    private final Activity gameActivity;
    private final String appId;

    private Dorrevik(Activity gameActivity, String appId) {
        this.gameActivity = gameActivity;
        this.appId = appId;
    }

    public static Dorrevik init(Activity gameActivity, String appId) {
        instance = new Dorrevik(gameActivity, appId);
        return instance;
    }

    /** Null until the game starts the SDK. */
    public static Dorrevik getInstance() {
        return instance;
    }

    public static String getAppId() {
        return instance == null ? null : instance.appId;
    }

    /** The activity the game started the SDK with. */
    public Activity getGameActivity() {
        return gameActivity;
    }

    public void finishGameActivity() {
        gameActivity.finish();
    }
}
