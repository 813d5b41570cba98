/*
 * Builds a one-line tip from the given text plus a fixed suffix string. The text gets the
 * highlight colour and the suffix the normal colour, and the inflated layout is added as this
 * view's only child.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.util.R;

public final class HighlightTipLayout extends LinearLayout {

  public HighlightTipLayout(Context context, String tipText) {
    super(context);
    LayoutInflater inflater = LayoutInflater.from(context);

    View layout = inflater.inflate(R.layout.highlight_tip, null);
    TextView tv = ((TextView) layout.findViewById(R.id.highlight_tip_text));
    ForegroundColorSpan highlightSpan = new ForegroundColorSpan(context.getResources()
        .getColor(R.color.text_highlight));
    ForegroundColorSpan normalSpan = new ForegroundColorSpan(context.getResources()
        .getColor(R.color.text_normal));
    String suffix = context.getString(R.string.highlight_tip_suffix);
    String str = tipText + suffix;
    // str starts with tipText, so this is 0. For example, tipText "abc" and suffix "xy" give str
    // "abcxy", a highlight over 0 to 3 and a normal-colour span over 3 to 5.
    int index1 = str.indexOf(tipText);
    // The last match, since tipText may itself contain the suffix text.
    int index2 = str.lastIndexOf(suffix);
    SpannableStringBuilder style = new SpannableStringBuilder(str);
    style.setSpan(highlightSpan, index1, index1 + tipText.length(),
        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    style.setSpan(normalSpan, index2, index2 + suffix.length(),
        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    // str is empty only when both parts are empty, and then the text view is hidden.
    if (!TextUtils.isEmpty(str)) {
      tv.setText(style);
      tv.setVisibility(View.VISIBLE);
    } else {
      tv.setVisibility(View.GONE);
    }
    addView(layout);
  }
}
