/*
 * Handles the server reply to an activation code sent from ServerOpenDialog and picks one of three
 * outcomes by response code. Code 2000 closes the dialog, stores the user on it and reports the
 * activation to the fragment. Code 3052 switches the dialog to its submitted-and-waiting view.
 * Anything else, including a null reply, shows a centred toast with the server message, or the
 * activation_failed string when that message is empty.
 */
package com.dorrevik.widget;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.Response;
import com.dorrevik.data.to.BaseTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.util.R;

final class ActivateResponseListener implements Response.Listener<BaseTO> {
    final ServerOpenDialog dialog;
    final UserTO user;
    final boolean fromLogin;

    ActivateResponseListener(ServerOpenDialog d, UserTO user, boolean b) {
        dialog = d;
        this.user = user;
        this.fromLogin = b;
    }

    @Override
    public void onResponse(BaseTO response) {
        if(dialog.fragment.getActivity() == null){
            //如果activity被回收则后面不执行。
            return;
        }
        if (response != null && response.getCode() == 2000) {
            dialog.dismiss();
            dialog.user = user;
            dialog.fragment.onActivated(user, fromLogin);
        } else if (response != null && response.getCode() == 3052) {
            dialog.showOpenedState(2);
        } else {
            String tip = response != null ? response.getMessage() : null;
            if (TextUtils.isEmpty(tip)) {
                tip = dialog.mContext.getString(R.string.activation_failed);
            }
            Toast toast = Toast.makeText(dialog.mContext, tip,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        // Progress is hidden on every branch, including after dismiss in the 2000 case; it is
        // skipped only when the activity is already gone.
        dialog.fragment.hideProgress();
    }
}
