/*
 * Draws a view, or the first child of a view group, into a new ARGB_8888 bitmap.
 */
package com.pelverix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * 把视图画成位图
 */
public class ScreenshotUtil {

    /**
     * @return 视图的全部内容（可滚动的视图取第一个子视图的完整高度），视图没有大小时为 null
     */
    public static Bitmap capture(View view) {
        View target = view;
        // Any ViewGroup with children is swapped for its first child, not only scrolling ones; the
        // other children are not drawn.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            target = ((ViewGroup) view).getChildAt(0);
        }
        int w = target.getWidth();
        int h = target.getHeight();
        // A view not yet laid out has zero size, and createBitmap rejects zero sizes, so this
        // returns null instead.
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        target.draw(new Canvas(bitmap));
        return bitmap;
    }
}
