/*
 * Sends form-encoded POST requests over HttpURLConnection on a background pool and hands the
 * decrypted response body to a callback on the Android main thread. request queues a task that
 * calls post, which encodes the params with encodeForm, opens the connection, writes the body and
 * reads a 200 response. The task then posts a dispatcher to the main Handler. A null or empty
 * result becomes onFailure and anything else becomes onSuccess. For https URLs the default TLS
 * socket factory is replaced before the connection opens.
 */
package com.dorrevik.oaid;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorrevik.util.LogUtil2;
import io.dgames.oversea.security.DgamesCodecUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class HttpRequester implements HttpClient {

    private static final String DEFAULT_TAG = "defHttp";
    private static final String PARAM_SEPARATOR = "&";
    private static final String KV_SEPARATOR = "=";
    private Handler mainHandler;
    private ExecutorService executor;

    public HttpRequester() {
        mainHandler = new Handler(Looper.getMainLooper());
        // Core size 0, no upper bound and a SynchronousQueue mean each task goes straight to an
        // idle thread or a new one, and idle threads end after 60 seconds.
        executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "oaid");
                        t.setDaemon(false);
                        return t;
                    }
                });
    }

    @Override
    public void request(final String url, final Map<String, String> headers, final Map<String, String> params, final HttpCallback callback) {
        final Runnable task = new Runnable() {

            @Override
            public void run() {
                // Runs on a pool thread, where the network call blocks for up to the connect and
                // read timeouts.
                final String result = post(url, headers, params);
                Runnable dispatch = new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the main thread; with a null callback the result is simply
                        // dropped.
                        if (callback == null) return;
                        if (TextUtils.isEmpty(result)) {
                            callback.onFailure();
                        } else {
                            callback.onSuccess(result);
                        }
                    }
                };
                // Posting to the main looper keeps callbacks off the pool thread.
                mainHandler.post(dispatch);
            }
        };
        executor.execute(task);
    }

    /**
     * 15 000 ms, used for both the connect and read timeouts.
     */
    private static final int TIMEOUT_MS = 15 * 1000;

    private static String post(String urlStr, Map<String, String> headers, Map<String, String> params) {
        HttpURLConnection connection = null;
        InputStreamReader isr = null;
        String result = null;
        try {
            // Without params the body is empty, but the request is still a POST with output
            // enabled.
            String encodedData = "";
            if (params != null) {
                encodedData = encodeForm(params, "UTF-8");
            }
            LogUtil2.debug("httpPost urlStr:" + urlStr);
            LogUtil2.debug("httpPost params:" + params);
            URL url = new URL(urlStr);
            String protocol = url.getProtocol();
            if ("https".equals(protocol)) {
                // Must run before openConnection, because the default socket factory is picked up
                // only by connections created after it is set.
                TrustAllManager.install();
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Charset", "utf-8");
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Caller headers are set after the defaults, so a caller's Content-Type or
                    // Charset replaces them.
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes(encodedData);
            dos.flush();
            // The body is fully written and closed before getResponseCode sends the request and
            // waits for the status.
            dos.close();
            // Only status 200 is read; any other status leaves result null, which request turns
            // into onFailure.
            if (connection.getResponseCode() == 200) {
                isr = new InputStreamReader(connection.getInputStream());
                BufferedReader br = new BufferedReader(isr);
                StringBuffer temp = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips line breaks, so a multi-line body is joined into one string
                    // without them.
                    temp.append(line);
                }
                result = temp.toString();
                // The response body arrives encrypted
                result = DgamesCodecUtil.decrypt(1, result);
                br.close();
                LogUtil2.debug("httpPost result:" + result);
            } else {
                LogUtil2.debug("post connection failed, code:" + connection.getResponseCode() + ";url:" + urlStr);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown; the caller sees only the returned result.
            LogUtil2.debug("httpPost Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, including after an exception, so the connection is released and
            // the reader closed.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (isr != null) {
                    isr.close();
                    isr = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds an application/x-www-form-urlencoded body in the map's iteration order. Empty or null
     * keys are skipped, and empty or null values become empty. For example, a LinkedHashMap {"a
     * b": "x&y", "c": null} encodes as a+b=x%26y&c=.
     */
    private static String encodeForm(Map<String, String> params, String enc) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (!TextUtils.isEmpty(key)) {
                key = URLEncoder.encode(key, enc);
                if (!TextUtils.isEmpty(value)) {
                    value = URLEncoder.encode(value, enc);
                } else {
                    value = "";
                }
                // A separator goes before each pair except the first one written, so skipped keys
                // leave no stray &.
                if (result.length() > 0) {
                    result.append(PARAM_SEPARATOR);
                }
                result.append(key);
                result.append(KV_SEPARATOR);
                result.append(value);
            }
        }
        return result.toString();
    }
}
