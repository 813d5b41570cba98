/*
 * Lazily created, process-wide entry point that forwards form posts to an HttpClient, creating an
 * HttpRequester the first time one is needed.
 */
package com.dorrevik.oaid;

import java.util.Map;

final class HttpFacade {

    private HttpClient client;

    static HttpFacade instance() {
        return Holder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first instance() call, and the JVM runs that
     * initialisation once, so INSTANCE is built lazily without locking.
     */
    private static final class Holder {
        static final HttpFacade INSTANCE = new HttpFacade();

        private Holder() {
        }
    }

    public final void post(String url, Map<String, String> headers, Map<String, String> params, HttpCallback callback) {
        if (client == null) {
            client = new HttpRequester();
        }
        client.request(url, headers, params, callback);
    }

    private void setClient(HttpClient client) {
        this.client = client;
    }

    private HttpClient getClient() {
        if (client == null) {
            client = new HttpRequester();
        }
        return client;
    }
}
