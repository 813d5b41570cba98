/*
 * Posts form parameters and headers to a URL and reports the outcome through an HttpCallback.
 */
package com.dorrevik.oaid;

import java.util.Map;

interface HttpClient {
    int MODE_PRIMARY = 0;
    int MODE_SECONDARY = 1;

    void request(String url, Map<String, String> headers, Map<String, String> params, HttpCallback callback);
}
