/*
 * Manages a clear button and an underline for one text field: the focus listener set in the
 * constructor recolours the underline and shows or hides the button, afterTextChanged keeps the
 * button in step with the text, and a click on the button empties the field and passes the click
 * on.
 */
package com.dorrevik.widget;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dorrevik.fragment.LoginFragment;

public final class ClearableTextWatcher implements TextWatcher, View.OnClickListener {

    private EditText editText;
    private View clearButton;
    private View.OnClickListener clickListener;

    /**
     * Sets the field's focus listener, which replaces any focus listener the field had, and makes
     * this object the button's click handler.
     */
    public ClearableTextWatcher(final EditText et, View btn, final View underline, View.OnClickListener clickListener) {
        this.clearButton = btn;
        this.editText = et;
        this.clickListener = clickListener;
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    underline.setBackgroundColor(Color.parseColor("#fffb6600"));
                    if (et.getText().length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The unfocused underline colour follows the static dark-theme flag as it
                    // stands at the moment focus leaves the field.
                    if (LoginFragment.isDarkTheme) {
                        underline.setBackgroundColor(Color.parseColor("#33ffffff"));
                    } else {
                        underline.setBackgroundColor(Color.parseColor("#1e000000"));
                    }
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        btn.setOnClickListener(this);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        // The button shows only while the field is focused and holds at least one character, so
        // typing into an empty field shows it and deleting the last character hides it.
        if (editText.isFocused() && editText.getText().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Clearing comes before the forwarded click, so the extra listener sees an empty, focused
        // field.
        editText.setText("");
        editText.requestFocus();
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

}
