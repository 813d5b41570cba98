package com.dorrevik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.data.request.RequestDispatcher;

/**
 * Loads a URL into a NetworkImageView through the SDK's request queue, showing the default image
 * while it loads, when it fails and for an empty URL.
 */
public final class ImageUtil {
    private static ImageLoader imageLoader;
    private static RequestQueue loaderQueue;

    private static synchronized ImageLoader loader(Context context) {
        RequestQueue queue = RequestDispatcher.getQueue(context);
        if (imageLoader == null || loaderQueue != queue) {
            loaderQueue = queue;
            final LruCache<String, Bitmap> cache = new LruCache<>(32);
            imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    /** The last flag is handed in by the callers and changes nothing here. */
    public static void loadImage(Context context, NetworkImageView view, String url, int defaultResId, boolean flag) {
        view.setDefaultImageResId(defaultResId);
        view.setErrorImageResId(defaultResId);
        view.setImageUrl(url, loader(context));
    }
}
