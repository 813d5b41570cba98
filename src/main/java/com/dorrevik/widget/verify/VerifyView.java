package com.dorrevik.widget.verify;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.impl.PluginContextWrapper;
import com.dorrevik.util.ImageUtil;
import com.dorrevik.util.R;

/**
 * A captcha: the server's image, a tip, an input for what the image shows and a confirm button
 * that hands the typed text to the listener.
 */
public class VerifyView extends LinearLayout {
    /** The user confirmed the typed captcha. */
    public interface OnVerifyListener {
        void onVerified(String captcha);
    }

    private final TextView tipView;
    private final NetworkImageView imageView;
    private final EditText input;
    private OnVerifyListener listener;

    public VerifyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        PluginContextWrapper.getLayoutInflater(context).inflate(R.layout.verify_view, this, true);
        tipView = (TextView) findViewById(R.id.verify_tip);
        imageView = (NetworkImageView) findViewById(R.id.verify_image);
        input = (EditText) findViewById(R.id.verify_input);
        Button confirm = (Button) findViewById(R.id.verify_confirm);
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVerified(input.getText().toString().trim());
                }
            }
        });
    }

    /** A new captcha: its image and tip, the input emptied. */
    void show(String imageUrl, String tip) {
        tipView.setText(tip);
        input.setText("");
        ImageUtil.loadImage(getContext(), imageView, imageUrl, 0, false);
    }

    void setOnVerifyListener(OnVerifyListener listener) {
        this.listener = listener;
    }
}
