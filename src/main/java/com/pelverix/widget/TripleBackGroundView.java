/*
 * Paints three circles in the current text color, centred behind the text. The first two are
 * translucent filled discs whose radii come from setters, so they can be animated. The third is an
 * opaque ring near the edge, and the text is drawn on top of all three.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 文字背后画三层同心圆：外圈、中圈、内圈。外圈与中圈的半径可做动画（outRadius、middleRadius）。
 */
public class TripleBackGroundView extends TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float outRadius;

    private float middleRadius;

    public TripleBackGroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOutRadius(float outRadius) {
        this.outRadius = outRadius;
        invalidate();
    }

    public void setMiddleRadius(float middleRadius) {
        this.middleRadius = middleRadius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int color = getCurrentTextColor();
        paint.setColor(color);
        // Alpha 40 and 80 out of 255 make the outer disc fainter than the middle one. setAlpha
        // after setColor replaces the color's own alpha.
        paint.setAlpha(40);
        canvas.drawCircle(cx, cy, outRadius, paint);
        paint.setAlpha(80);
        canvas.drawCircle(cx, cy, middleRadius, paint);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getTextSize() / 8);
        // The ring radius is the smaller half-size minus the stroke width, which keeps the ring
        // inside the view. The style is set back to fill because the same paint draws the discs on
        // the next frame.
        canvas.drawCircle(cx, cy, Math.min(cx, cy) - paint.getStrokeWidth(), paint);
        paint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
    }
}
