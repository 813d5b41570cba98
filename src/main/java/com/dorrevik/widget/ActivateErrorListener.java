/*
 * Handles a failed activation request sent from ServerOpenDialog. Unless the fragment's activity
 * is gone, it hides the fragment's progress indicator and shows a short centred toast with the
 * activation_failed string.
 */
package com.dorrevik.widget;

import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.util.R;

final class ActivateErrorListener implements Response.ErrorListener {
    final ServerOpenDialog dialog;

    ActivateErrorListener(ServerOpenDialog d) {
        dialog = d;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(dialog.fragment.getActivity() == null){
            //如果activity被回收则后面不执行。
            return;
        }
        // Progress was shown by submitActivationCode before the request was sent, so each request
        // outcome has to hide it.
        dialog.fragment.hideProgress();
        Toast toast = Toast.makeText(dialog.mContext,
                dialog.mContext.getString(R.string.activation_failed), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
