package com.dorrevik.util;

import android.media.MediaPlayer;

/**
 * Plays one audio file at a time with MediaPlayer and tells when it has played to the end.
 */
public final class AudioPlayer {
    private static MediaPlayer player;

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * Stops what is playing and plays the file. A file that can't be played is logged and the
     * listener is not called.
     */
    public static void play(String path, final OnFinishListener listener) {
        stop();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player == mp) {
                    player = null;
                }
                mp.release();
                listener.onFinish();
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            LogUtil2.error("AudioPlayer cannot play " + path + ": " + e);
            mediaPlayer.release();
            player = null;
        }
    }

    /** Stops and frees the player; nothing happens when nothing plays. */
    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                LogUtil2.error("AudioPlayer stop: " + e);
            }
            player.release();
            player = null;
        }
    }
}
