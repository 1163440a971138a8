/*
 * Draws attention to a view with a short alpha pulse.
 */
package com.pelverix.util;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 视图效果
 */
public class ViewUtil {

    /**
     * 闪烁三次引起注意
     */
    public static void blink(View view) {
        if (view == null) {
            return;
        }
        // 1 → 0.2 → 1 in 400 ms. A repeat count of 2 gives three pulses, 1.2 s in all.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.2f, 1f);
        animator.setDuration(400);
        animator.setRepeatCount(2);
        animator.start();
    }
}
