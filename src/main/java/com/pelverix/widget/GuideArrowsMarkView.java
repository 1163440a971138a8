/*
 * Draws a guide overlay. setView records where another view sits relative to this one, and onDraw
 * strokes an oval around that rectangle with an arrow below it that points up at the oval.
 * getBottomLine gives the y where the arrow ends, so callers can place text under it. Nothing is
 * drawn until setView has produced a non-empty rectangle.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 引导层：在目标视图的位置画出高亮框，框下画一个指向它的箭头；说明文字放在 getBottomLine 之下
 */
public class GuideArrowsMarkView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF target = new RectF();

    private float arrowHeight;

    public GuideArrowsMarkView(Context context) {
        this(context, null);
    }

    public GuideArrowsMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 40 dp in pixels; each arrowhead wing takes a quarter of it.
        arrowHeight = 40 * context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 要指出的视图（按它在窗口中的位置）
     */
    public void setView(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        int[] self = new int[2];
        getLocationInWindow(self);
        // Both positions are window coordinates, so subtracting this view's own position puts the
        // target in local coordinates. Call this after both views are laid out, because the width
        // and height are read here.
        target.set(loc[0] - self[0], loc[1] - self[1], loc[0] - self[0] + v.getWidth(), loc[1] - self[1] + v.getHeight());
        invalidate();
    }

    /**
     * 箭头下端的y，说明文字从这里开始
     */
    public float getBottomLine() {
        return target.bottom + arrowHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target.isEmpty()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(target, paint);
        float x = target.centerX();
        Path path = new Path();
        path.moveTo(x, target.bottom);
        path.lineTo(x, target.bottom + arrowHeight);
        // The two wings start a quarter arrowHeight down and meet at the oval's bottom, so the tip
        // points up at the target.
        path.moveTo(x - arrowHeight / 4, target.bottom + arrowHeight / 4);
        path.lineTo(x, target.bottom);
        path.lineTo(x + arrowHeight / 4, target.bottom + arrowHeight / 4);
        canvas.drawPath(path, paint);
    }
}
