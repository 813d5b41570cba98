package com.dorrevik.oaid;

import android.content.Context;

import com.dorrevik.util.PrefsUtil;

/**
 * Keeps the last OAID cert the server returned, as JSON in the SDK's preferences.
 */
final class CertInfoStore {
    private static final String KEY_CERT = "dj_oaid_cert";

    /** The stored cert, or null when none is stored. */
    static CertInfo read(Context context) {
        return (CertInfo) PrefsUtil.getObject(context, KEY_CERT, CertInfo.class);
    }

    static void write(Context context, CertInfo cert) {
        PrefsUtil.putObject(context, KEY_CERT, cert);
    }
}
