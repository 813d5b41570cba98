/*
 * HttpCallback that parses the response body with Gson into the Type given at construction and
 * passes the result to onParsed. A parse error, or an exception thrown by onParsed itself, is
 * routed to onFailure.
 */
package com.dorrevik.oaid;

import com.google.gson.Gson;

import java.lang.reflect.Type;

abstract class JsonCallback<R> implements HttpCallback {

    private Type type;

    public abstract void onParsed(R data);

    public JsonCallback(Type type) {
        this.type = type;
    }

    @Override
    public final void onSuccess(String response) {
        try {
            Gson gson = new Gson();
            R data = gson.fromJson(response, type);
            onParsed(data);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure();
        }
    }
}
