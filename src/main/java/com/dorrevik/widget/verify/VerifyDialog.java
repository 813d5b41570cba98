package com.dorrevik.widget.verify;

import android.app.Activity;

import com.dorrevik.data.to.VerifyBaseTo;
import com.dorrevik.dialog.BaseDialog;

/**
 * The captcha a server answer asks for (verify type 1): the image at its verify URL and its
 * message. A new answer updates the dialog in place.
 */
public class VerifyDialog extends BaseDialog {
    private final VerifyView view;

    public VerifyDialog(Activity activity, int themeResId, VerifyBaseTo rsp) {
        super(activity, themeResId);
        view = new VerifyView(activity);
        setContentView(view);
        update(rsp);
    }

    public void update(VerifyBaseTo rsp) {
        view.show(rsp.getVerifyUrl(), rsp.getMessage());
    }

    public void setOnVerifyListener(VerifyView.OnVerifyListener listener) {
        view.setOnVerifyListener(listener);
    }
}
