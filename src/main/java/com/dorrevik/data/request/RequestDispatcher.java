package com.dorrevik.data.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * The SDK's one Volley request queue, made on first use.
 */
public final class RequestDispatcher {
    private static RequestQueue queue;
    private static Context queueContext;

    /** One queue for the application; a new application gets its own. */
    public static synchronized RequestQueue getQueue(Context context) {
        Context appContext = context.getApplicationContext();
        if (queue == null || queueContext != appContext) {
            if (queue != null) {
                queue.stop();
            }
            // As Volley.newRequestQueue builds it, but with a network that needs no Apache client.
            queue = new RequestQueue(new DiskBasedCache(new File(appContext.getCacheDir(), "volley")), new UrlConnectionNetwork());
            queue.start();
            queueContext = appContext;
        }
        return queue;
    }

    public static void add(Context context, Request<?> request) {
        getQueue(context).add(request);
    }
}
