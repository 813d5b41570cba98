/*
 * Clips drawing to the view's bounds with only the top corners rounded, and rebuilds the path from
 * the current size on every draw.
 */
package com.dorrevik.widget.vollyextend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.util.PrefsUtil;

/**
 * A NetworkImageView whose top corners are rounded (8 dp); the bottom corners stay square.
 */
public class TopRoundImageView extends NetworkImageView {
    private final float[] radii;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public TopRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float radius = PrefsUtil.dpToPx(context, 8);
        // addRoundRect reads x,y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so the first four values round the top two corners and the zeros
        // keep the bottom ones square.
        radii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // The bounds are refreshed on every draw so the clip follows the view's current size.
        bounds.set(0, 0, getWidth(), getHeight());
        clip.addRoundRect(bounds, radii, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
