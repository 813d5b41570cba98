package com.dorrevik.fragment.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorrevik.dialog.BaseDialog;
import com.dorrevik.impl.PluginContextWrapper;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.R;

/**
 * The action verification a server answer asks for (code 2056): its page in a WebView under the
 * answer's title and tip. The page reports through the JavaScript object {@link #JS_NAME}:
 * {@code onResult(code, actionId, params)}, 200 when passed. Closing the dialog reports 0.
 */
public class ActionVerifyDialog extends BaseDialog {
    /** The name the page calls the result object by. */
    public static final String JS_NAME = "DorrevikVerify";

    private final Params params;
    private final Callback callback;
    private final WebView webView;
    private boolean reported;

    public ActionVerifyDialog(Activity activity, Params params, Callback callback) {
        super(activity, R.style.dialog_theme);
        this.params = params;
        this.callback = callback;
        View root = PluginContextWrapper.getLayoutInflater(activity).inflate(R.layout.action_verify_dialog, null);
        ((TextView) root.findViewById(R.id.action_verify_title)).setText(params.title);
        ((TextView) root.findViewById(R.id.action_verify_tip)).setText(params.tip);
        webView = (WebView) root.findViewById(R.id.action_verify_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), JS_NAME);
        setContentView(root);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                report(0, null);
            }
        });
    }

    /** Shows the dialog, full screen in mode 1, and loads the page. */
    public void start() {
        show();
        int size = params.mode == 1 ? WindowManager.LayoutParams.MATCH_PARENT
                : PrefsUtil.dpToPx(getContext(), 320);
        getWindow().setLayout(size, params.mode == 1 ? size : ViewGroup.LayoutParams.WRAP_CONTENT);
        webView.loadUrl(params.url);
    }

    private void report(int resultCode, Result result) {
        if (reported) {
            return;
        }
        reported = true;
        dismiss();
        callback.onResult(resultCode, result);
    }

    /** The object the page calls; its calls come on a WebView thread and are handled on the main one. */
    public final class JsBridge {
        @JavascriptInterface
        public void onResult(final int code, final String actionId, final String verifyParams) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    report(code, new Result(actionId, verifyParams));
                }
            });
        }
    }

    /** What the server's answer says of the verification. */
    public static class Params {
        private String url;
        private String title;
        private String tip;
        private int mode;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }

    /** A passed verification: the action id and params to resubmit with. */
    public static class Result {
        private final String actionId;
        private final String params;

        Result(String actionId, String params) {
            this.actionId = actionId;
            this.params = params;
        }

        public String getActionId() {
            return actionId;
        }

        public String getParams() {
            return params;
        }
    }

    public interface Callback {
        void onResult(int resultCode, Result result);
    }
}
