package com.dorrevik.oaid;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Keeps the last OAID cert the server returned, as JSON in the module's preferences.
 */
final class CertInfoStore {
    private static final String PREFS_NAME = "dorrevik_oaid";
    private static final String KEY_CERT = "cert";

    /** The stored cert, or null when none is stored. */
    static CertInfo read(Context context) {
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CERT, null);
        return json == null ? null : new Gson().fromJson(json, CertInfo.class);
    }

    static void write(Context context, CertInfo cert) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_CERT, new Gson().toJson(cert)).apply();
    }
}
