/*
 * Moves a plain view vertically so that its translation always equals the start offset plus the
 * pull distance plus the list scroll top. Each setter stores its own part and then recomputes the
 * sum.
 */
package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 书架列表区的底色：从 startTop（头部内容的底边）起，跟着下拉与上滑移动
 */
public class BookShelfParallax2 extends View {

    private int startTop = 0;

    private int pull = 0;

    private int scroll = 0;

    public BookShelfParallax2(Context context) {
        super(context);
    }

    public BookShelfParallax2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartTop(int startTop) {
        this.startTop = startTop;
        update();
    }

    /**
     * @param pull   下拉的距离
     * @param scroll 列表头部的top（上滑时为负）
     */
    public void setParallaxOffset(int pull, int scroll) {
        this.pull = pull;
        this.scroll = scroll;
        update();
    }

    private void update() {
        // Example: startTop 300, pull 50 and scroll -120 give a translation of 230.
        setTranslationY(startTop + pull + scroll);
    }
}
