package com.dorrevik.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * The alternate app that can show the SDK's web pages: whether it is installed, and opening a URL
 * in it.
 */
public final class AppUtil {
    /** The alternate app's package. */
    public static final String ALTERNATE_APP_PACKAGE = "com.vendor.example.app";

    public static boolean isAlternateAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ALTERNATE_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Views the URL in the alternate app; while it is not installed, in whatever opens the URL. */
    public static void openUrlInApp(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (isAlternateAppInstalled(context)) {
            intent.setPackage(ALTERNATE_APP_PACKAGE);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
