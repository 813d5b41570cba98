package com.dorrevik.data;

import android.net.Uri;

/**
 * The server's address and its endpoints. The address is the system property dorrevik.server,
 * read at each call, else the given one.
 */
public final class ApiUrls {
    static final String DEFAULT_SERVER = "https://service.example/";

    static String server() {
        return System.getProperty("dorrevik.server", DEFAULT_SERVER);
    }

    /** The activation code travels in the URL, with the user's token. */
    public static String activateUrl(String token, String code) {
        return Uri.parse(server() + "api/user/activate").buildUpon()
                .appendQueryParameter("token", token)
                .appendQueryParameter("code", code)
                .build().toString();
    }

    /** The icon of a message category, a file on the server. */
    public static String msgIconUrl(int category) {
        return server() + "files/msg_icon_" + category + ".png";
    }

    /** The SDK's home page. */
    public static String homeUrl() {
        return server() + "home";
    }
}
