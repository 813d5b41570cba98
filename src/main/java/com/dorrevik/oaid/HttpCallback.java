/*
 * Reports one HTTP post: the response body on success, otherwise a failure with no detail.
 */
package com.dorrevik.oaid;

interface HttpCallback {
    void onSuccess(String response);

    void onFailure();
}
