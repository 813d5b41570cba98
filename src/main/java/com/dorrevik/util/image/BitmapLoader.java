package com.dorrevik.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.dorrevik.audio.AudioDownloader;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * Downloads images into a file cache under the app's cache folder, one file per URL, and decodes
 * them. The folder is set by each loader made, so getCachePath needs no context.
 */
public class BitmapLoader {
    private static volatile File cacheDir;

    public interface Callback {
        void onLoaded(Bitmap bitmap);
    }

    public interface LoadListener {
        void onLoaded();
    }

    public BitmapLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "bitmaps");
    }

    /** The file that load saves the URL's image to. */
    public static String getCachePath(String url) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(cacheDir, name.toString()).getAbsolutePath();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads off the main thread and hands the bitmap, or null on failure, to the callback on the
     * main thread. With useCache an image already saved is not downloaded again.
     */
    public void load(final String url, final boolean useCache, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!useCache) {
                    new File(getCachePath(url)).delete();
                }
                final Bitmap bitmap = loadBitmap(url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(bitmap);
                    }
                });
            }
        }).start();
    }

    /** Saves each URL's image not yet saved, off the main thread, then tells the listener there. */
    public void preload(final List<String> urls, final LoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    download(url);
                }
                listener.onLoaded();
            }
        }).start();
    }

    /** Decodes the saved image, downloading it first when missing; null when it can't be had. */
    public Bitmap loadBitmap(String url) {
        String path = download(url);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    private static String download(String url) {
        File file = new File(getCachePath(url));
        return file.exists() || AudioDownloader.save(url, 0, file, null) == HttpURLConnection.HTTP_OK
                ? file.getPath() : null;
    }
}
