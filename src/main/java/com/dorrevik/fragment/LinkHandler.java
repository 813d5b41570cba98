package com.dorrevik.fragment;

import android.content.Context;

import com.dorrevik.data.ApiUrls;
import com.dorrevik.util.PrefsUtil;

/**
 * Opens the SDK's links for a screen: a URL, or the SDK's home page.
 */
public class LinkHandler {
    private final Context context;

    public LinkHandler(Context context) {
        this.context = context;
    }

    public void openUrl(String title, String url, String source) {
        openUrl(context, url, title);
    }

    public static void openUrl(Context context, String url, String title) {
        PrefsUtil.openUrl(context, url, title);
    }

    public static void openHome(Context context) {
        PrefsUtil.openUrl(context, ApiUrls.homeUrl(), "");
    }
}
