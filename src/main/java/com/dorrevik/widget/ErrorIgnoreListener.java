/*
 * Volley error listener that discards failures, so the URL's file stays absent and is queued again
 * later.
 */
package com.dorrevik.widget;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ErrorIgnoreListener implements Response.ErrorListener {
	final AnimationCache.Callback callback = null;

	@Override
	public final void onErrorResponse(VolleyError error) {
	}
}
