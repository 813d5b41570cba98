package com.dorrevik.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links that are not web pages (an app's own scheme) in the app that takes them.
 */
public final class LinkUtil {
    /** False for web links and for links no app takes: the caller opens those as a URL. */
    public static boolean handleLink(Context context, String link) {
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
