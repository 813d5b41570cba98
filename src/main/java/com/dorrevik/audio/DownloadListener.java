package com.dorrevik.audio;

/**
 * Hears how a download goes; called on the download's worker thread.
 */
public interface DownloadListener {
    void onProgress(long currentLength, long totalLength);

    void onSuccess(String path);

    /** The HTTP status when the server refuses the file, else -1. */
    void onError(int errorCode);
}
