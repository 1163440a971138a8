/*
 * A FrameLayout holding a centre-cropped background image and a slogan image centred at the
 * bottom, which moves itself with translationY. At rest its top third sits above its own top edge.
 * setParallaxOffset moves it down by half of pull plus scroll. onSizeChanged resets it to rest
 * because the hidden height depends on the height.
 */
package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 书架顶部的视差背景：背景图与标语。上部 hideHeight 藏在顶部之外，下拉时按 parallaxMultiplier 露出，
 * 列表上滑时按同样比例跟着上移
 */
public class BookShelfParallax extends FrameLayout {

    private static final float PARALLAX_MULTIPLIER = 0.5f;

    private final ImageView backgroundView;

    private final ImageView sloganView;

    public BookShelfParallax(Context context) {
        this(context, null);
    }

    public BookShelfParallax(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        sloganView = new ImageView(context);
        sloganView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(sloganView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        // The height is still 0 here, so the translation is 0 until onSizeChanged.
        setParallaxOffset(0, 0);
    }

    public void setSloganAndBackground(int sloganRes, int backgroundRes) {
        sloganView.setImageResource(sloganRes);
        backgroundView.setImageResource(backgroundRes);
    }

    /**
     * 藏在顶部之外的高度：视图高度的三分之一
     */
    public int getHideHeight() {
        // For example, a height of 300 px hides 100 px.
        return getHeight() / 3;
    }

    public float getParallaxMultiplier() {
        return PARALLAX_MULTIPLIER;
    }

    /**
     * @param pull   下拉的距离
     * @param scroll 列表头部的top（上滑时为负）
     */
    public void setParallaxOffset(int pull, int scroll) {
        // With height 300: pull 80 gives -100 + 40 = -60; scroll -120 gives -160; pull 200 gives
        // 0, which shows the view in full.
        setTranslationY(-getHideHeight() + (pull + scroll) * PARALLAX_MULTIPLIER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Returns to rest and discards any earlier pull or scroll offset.
        setParallaxOffset(0, 0);
    }
}
