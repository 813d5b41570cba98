package com.dorrevik.audio;

import com.dorrevik.impl.Dorrevik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads message audio over HTTP, each task on its own worker thread, into the game
 * activity's cache folder.
 */
public final class AudioDownloader {
    private static final int ERROR_IO = -1;
    private static AudioDownloader instance;

    public static synchronized AudioDownloader getInstance() {
        if (instance == null) {
            instance = new AudioDownloader();
        }
        return instance;
    }

    /** Where a message's audio is saved; the SDK runs once the game has started it. */
    public static String getAudioPath(String msgKey) {
        File cacheDir = Dorrevik.getInstance().getGameActivity().getCacheDir();
        return new File(cacheDir, "audio/" + msgKey).getAbsolutePath();
    }

    /**
     * Saves the file to a part file first and moves it to savePath when complete, so a broken
     * download never leaves a file there.
     */
    public void download(final DownloadTask task, final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(task.savePath);
                int status = save(task.url, task.size, file, listener);
                if (status == HttpURLConnection.HTTP_OK) {
                    listener.onSuccess(file.getPath());
                } else {
                    listener.onError(status);
                }
            }
        }).start();
    }

    /**
     * Downloads the URL into file through a part file, on the calling thread, telling the listener,
     * when there is one, of the progress against the server's length or else size. Returns 200,
     * the status the server refused with, or -1 when the file can't be had; BitmapLoader saves
     * its images with it too.
     */
    public static int save(String url, long size, File file, DownloadListener listener) {
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    return status;
                }
                long total = connection.getContentLengthLong();
                if (total <= 0) {
                    total = size;
                }
                file.getParentFile().mkdirs();
                long current = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        if (listener != null) {
                            listener.onProgress(current, total);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            part.delete();
            return ERROR_IO;
        }
        return part.renameTo(file) ? HttpURLConnection.HTTP_OK : ERROR_IO;
    }
}
