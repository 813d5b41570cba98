package com.dorrevik.data.request;

import android.os.SystemClock;

import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Volley's network over HttpURLConnection. Volley's own HTTP stacks derive from a class that
 * names the legacy Apache HTTP client, which a plain JVM (the tests' runtime) can't load.
 */
final class UrlConnectionNetwork implements Network {
    /** Volley's Request.Method values, from GET = 0. */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    /** A status outside 2xx is a ServerError carrying the answer; no answer at all, a NoConnectionError. */
    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        long start = SystemClock.elapsedRealtime();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            try {
                connection.setConnectTimeout(request.getTimeoutMs());
                connection.setReadTimeout(request.getTimeoutMs());
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                byte[] body = request.getBody();
                int method = request.getMethod();
                connection.setRequestMethod(method < 0 ? (body == null ? "GET" : "POST") : METHODS[method]);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = connection.getResponseCode();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (in != null) {
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            data.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
                List<Header> headers = new ArrayList<>();
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    if (field.getKey() != null) {
                        for (String value : field.getValue()) {
                            headers.add(new Header(field.getKey(), value));
                        }
                    }
                }
                NetworkResponse response = new NetworkResponse(status, data.toByteArray(), false,
                        SystemClock.elapsedRealtime() - start, headers);
                if (status < 200 || status > 299) {
                    throw new ServerError(response);
                }
                return response;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new NoConnectionError(e);
        }
    }
}
