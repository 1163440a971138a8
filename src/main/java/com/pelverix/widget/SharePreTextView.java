/*
 * Builds a share-card excerpt in code: a vertical layout holding a 15sp text view and a 2-pixel
 * line, both at the fixed width given to the constructor. getAllChildViewHeight lays the text out
 * off-screen with the text view's own paint, width and spacing. This lets callers size the card
 * before any real layout pass.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 分享卡片里的摘抄：按给定宽度排成若干行，可设背景、字色、分隔线颜色和内边距
 */
public class SharePreTextView extends LinearLayout {

    private final TextView textView;

    private final View lineView;

    private final int width;

    public SharePreTextView(Context context, int width, String text, int bgColor, int textColor) {
        super(context);
        this.width = width;
        setOrientation(VERTICAL);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setLineSpacing(0, 1.3f);
        textView.setText(text);
        textView.setTextColor(textColor);
        addView(textView, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
        lineView = new View(context);
        lineView.setBackgroundColor(Color.TRANSPARENT);
        // The line starts transparent and only becomes visible through setLineColor.
        addView(lineView, new LayoutParams(width, 2));
        setBackgroundColor(bgColor);
    }

    /**
     * @return 排版后所有子视图的高度之和（含内边距）
     */
    public int getAllChildViewHeight() {
        TextPaint paint = textView.getPaint();
        // The text wraps within the fixed width minus the text view's horizontal padding. The
        // width is clamped to 1 so StaticLayout never gets zero or a negative width.
        int textWidth = Math.max(1, width - textView.getPaddingLeft() - textView.getPaddingRight());
        CharSequence text = textView.getText();
        StaticLayout layout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_NORMAL,
                textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), false);
        // The sum is the text height, plus the text view's vertical padding, the line's 2 px, and
        // this layout's own padding as set by setPaddingBySelf.
        return layout.getHeight() + textView.getPaddingTop() + textView.getPaddingBottom()
                + lineView.getLayoutParams().height + getPaddingTop() + getPaddingBottom();
    }

    public void setBgColor(int bgColor, int textColor) {
        setBackgroundColor(bgColor);
        textView.setTextColor(textColor);
    }

    public void setLineColor(int color) {
        lineView.setBackgroundColor(color);
    }

    public void setPaddingBySelf(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }
}
