/*
 * Turns taps on a TextView's text into link actions by mapping the touch point to a character
 * offset and looking for spans there. URL spans go to the host's openUrl, or to PrefsUtil.openUrl
 * with the widget's context when host is null; other clickable spans run their own onClick. Down
 * and up over a link both return true, but the action fires only on up.
 */
package com.dorrevik.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dorrevik.fragment.LinkHandler;
import com.dorrevik.util.LogUtil2;
import com.dorrevik.util.PrefsUtil;

public final class LinkTouchMovement extends LinkMovementMethod {
	public LinkHandler host;

	public LinkTouchMovement(LinkHandler host) {
		this.host = host;
	}

	@Override
	public final boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_DOWN) {
			// Converts view coordinates to layout coordinates: with left padding 20 and scrollX 0,
			// a touch at x=120 becomes x=100.
			int x = (int) event.getX();
			int y = (int) event.getY();
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			x += widget.getScrollX();
			y += widget.getScrollY();
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			// URLSpan is a ClickableSpan too, so it is tested first to route it through the host
			// instead of its own onClick; with overlapping spans, only the first found is used.
			URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					LogUtil2.debug("hhh1", link[0].getURL());
					if (host != null) {
						host.openUrl("", link[0].getURL(), "");
					} else {
						PrefsUtil.openUrl(widget.getContext(), link[0].getURL(), "");
					}
				}
				return true;
			} else {
				ClickableSpan[] clickLink = buffer.getSpans(off, off,
						ClickableSpan.class);
				if (clickLink.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						clickLink[0].onClick(widget);
					}
					return true;
				} else {
					// A touch outside any link clears the selection and returns false.
					Selection.removeSelection(buffer);
					return false;
				}
			}
		}
		// Moves, cancels and other actions return false.
		return false;
	}
}
