/*
 * A Volley request that sends its params map as form fields and turns the answer's bytes into an
 * object of the given class with Gson. Volley calls getParams to build the body and
 * parseNetworkResponse off the main thread, then deliverResponse hands the parsed object to the
 * listener; a parse failure goes to the error listener instead.
 */
package com.dorrevik.data.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends params as a form and parses the JSON answer into T with Gson.
 */
public class ApiRequest<T> extends Request<T> {
    private static final Gson GSON = new Gson();

    private final Response.Listener<T> listener;
    private final Map<String, String> params;
    private final Class<T> type;

    public ApiRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener,
                      Map<String, String> params, Class<T> type) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
        this.type = type;
        // Answers are never stored in Volley's cache, so every request reaches the server.
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, StandardCharsets.UTF_8);
            // The body is decoded as UTF-8 whatever charset the headers name; a Gson syntax error
            // or type mismatch is a RuntimeException and becomes a ParseError for the error
            // listener.
            return Response.success(GSON.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (RuntimeException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
