// Stand-in for the Geetest captcha service's client, which can't be had here. It shows a plain
// dialog instead of the service's puzzle: "验证" passes with a validate derived from the challenge
// (the MD5 of the challenge, as the stand-in server of stubs/ checks it) and a seccode of the
// validate and "|jordan"; "取消" or back cancels and hides the login screen's progress.
package com.dorrevik.widget.geetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.stub.StandInServer;

/**
 * Runs a Geetest second verification and reports its result to a callback.
 */
public class GeetestHelper {
    /** The result of a verification. */
    public interface Callback {
        void onSuccess(String challenge, String validate, String seccode);

        void onError(int code);

        void onCancel();
    }

    /** The login screen whose progress a cancelled verification hides. */
    private static LoginFragment fragment;

    public GeetestHelper(LoginFragment fragment) {
        GeetestHelper.fragment = fragment;
    }

    public static void startVerify(Activity activity, String gt, final String challenge, boolean newCaptcha,
                                   final Callback callback) {
        new AlertDialog.Builder(activity)
                .setTitle("安全验证")
                .setMessage("请完成验证")
                .setPositiveButton("验证", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String validate = StandInServer.md5(challenge);
                        callback.onSuccess(challenge, validate, validate + "|jordan");
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.hideProgress();
                        callback.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fragment.hideProgress();
                        callback.onCancel();
                    }
                })
                .show();
    }
}
