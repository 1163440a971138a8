/*
 * Draws a battery icon scaled to the view: an outlined body, a filled terminal on the right and a
 * fill whose width follows power. setPower clamps the value and asks for a redraw.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 电池图标：外框、正极和按电量填充的电芯
 */
public class BatteryView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int power = 100;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param power 电量，0..100
     */
    public void setPower(int power) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        this.power = Math.max(0, Math.min(100, power));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // The terminal takes a tenth of the width; the stroke is a tenth of the height but at
        // least 1 px.
        float head = w / 10f;
        float stroke = Math.max(1f, h / 10f);
        paint.setColor(0xFF9E9E9E);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // A stroke is centred on its path, so insetting by half a stroke keeps the outline inside
        // the view.
        canvas.drawRect(new RectF(stroke / 2, stroke / 2, w - head - stroke / 2, h - stroke / 2), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(w - head, h / 3f, w, h * 2 / 3f), paint);
        float inner = w - head - stroke * 2;
        // For example, with w=100, h=40 and power 50: head is 10, stroke is 4, inner is 82, so the
        // fill runs from x=6 to 47.
        canvas.drawRect(new RectF(stroke * 1.5f, stroke * 1.5f, stroke * 1.5f + inner * power / 100f, h - stroke * 1.5f), paint);
    }
}
