package com.dorrevik.util;

/**
 * What the SDK shares with the game: the listener the game sets to hear the SDK's result codes.
 */
public final class SdkGlobals {
    /** Set by the game; null while it has set none. */
    public static CallbackListener callbackListener;

    /** The game's listener: a result code (2002: the player leaves at the server-open dialog) and its data. */
    public interface CallbackListener {
        void callback(int code, Object data);
    }
}
