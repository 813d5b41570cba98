/*
 * Receives the result of the audio download that MsgHintView.prefetchAudio starts. On success it
 * builds, wires and shows the hint on the UI thread, then sets MsgHintView.current and
 * lastMessageId, as the non-audio path in showMessage does. On error it logs the code and calls
 * the callback on the main looper, so the caller learns that no hint was shown. Progress reports
 * are ignored.
 */
package com.dorrevik.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dorrevik.audio.DownloadListener;
import com.dorrevik.data.to.msgv2.MsgContentTO;
import com.dorrevik.util.LogUtil2;

final class AudioDownloadCallback implements DownloadListener {
    final Activity activity;
    final MsgContentTO message;
    final MsgHintView.Callback callback;

    AudioDownloadCallback(Activity activity, MsgContentTO message, MsgHintView.Callback callback) {
        this.activity = activity;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void onProgress(long currentLength, long totalLength) {

    }

    @Override
    public void onSuccess(String filePath) {
        // A null or finishing activity gets no hint window, so the download result is dropped
        // here.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MsgHintView.current = new MsgHintView(activity, message);
                    MsgHintView.current.setListener(callback);
                    MsgHintView.current.show();
                    MsgHintView.lastMessageId = message.getId();
                }
            });
        }
    }

    @Override
    public void onError(int errorCode) {
        LogUtil2.error("NewMsgHintView download audio error " + errorCode);

        // The callback is posted to the main looper because this method may run on the
        // downloader's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MsgHintView.notifyListener(callback, message);
            }
        });
    }
}
