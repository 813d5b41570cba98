/*
 * Draws an ImageSpan's drawable centred vertically on the text line instead of on the baseline, by
 * moving the canvas before drawing it.
 */
package com.dorrevik.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/** 从ImageSpan继承，解决居中显示问题 */
public final class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable pDrawable) {
        super(pDrawable);
    }

    public CenteredImageSpan(Bitmap b) {
        super(b);
    }

    // override the draw to facilitate vertical centering of the image
    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The centre of the text is the midpoint of ascent and descent around baseline y; half the
        // drawable's bounds bottom is then subtracted. Example: y=100, ascent=-30, descent=8 gives
        // 178/2=89, so a 20px-tall drawable starts at 79.
        Drawable loDrawable = getDrawable();
        Paint.FontMetricsInt loPaintMetrics = paint.getFontMetricsInt();
        int new_y = ((y + y + loPaintMetrics.descent + loPaintMetrics.ascent)/2) - loDrawable.getBounds().bottom / 2;
        // save and restore keep the translation from affecting anything drawn on the canvas
        // afterwards.
        canvas.save();
        canvas.translate(x, new_y);
        loDrawable.draw(canvas);
        canvas.restore();
    }
}
