/*
 * Pairs a target URL with the form parameters to post to it, as built by
 * OaidCertRequest.buildCertRequest.
 */
package com.dorrevik.oaid;

import java.util.Map;

final class RequestData {
    public final String url;
    public final Map<String, String> params;

    public RequestData(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    private Map<String, String> getParams() {
        return params;
    }
}
