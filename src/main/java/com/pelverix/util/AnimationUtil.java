/*
 * Fades views in and out, either with property animators that change the view's alpha or with view
 * animations that only change how it is drawn. animate and fadeIn first force alpha to 0 and make
 * the view visible, so the fade always starts from invisible. fadeOut and hideAnimated never
 * change visibility, so hiding the view afterwards is up to the caller's listener.
 */
package com.pelverix.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 视图动画
 */
public class AnimationUtil {

    /**
     * 淡入显示视图
     */
    public static void animate(View view, Animator.AnimatorListener listener, int duration) {
        // Alpha is set before the view becomes visible, so it is not drawn at its old opacity
        // before the animator's first frame.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * 淡入
     */
    public static void fadeIn(View view, Animator.AnimatorListener listener) {
        // 200 ms, the same as fadeOut.
        animate(view, listener, 200);
    }

    /**
     * 淡出，结束后视图仍是调用前设的可见性
     */
    public static void fadeOut(View view, Animator.AnimatorListener listener) {
        // Ends with alpha 0 but still VISIBLE, so the view keeps its layout space and still
        // receives touches unless the listener hides it.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        animator.setDuration(200);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * 渐显：视图设为可见并从透明淡入
     */
    public static void showAnimated(View view, android.view.animation.Animation.AnimationListener listener, long duration) {
        // AlphaAnimation changes only drawing, not the view's alpha property, so a view left at
        // alpha 0 by fadeOut stays invisible here.
        android.view.animation.AlphaAnimation animation = new android.view.animation.AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * 渐隐：视图淡出，结束后由 listener 隐藏
     */
    public static void hideAnimated(View view, android.view.animation.Animation.AnimationListener listener, long duration) {
        // Without fill-after, the view is drawn normally again when the animation ends, so the
        // listener must hide it to keep it gone.
        android.view.animation.AlphaAnimation animation = new android.view.animation.AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
