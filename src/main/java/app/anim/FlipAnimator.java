/*
 * Animates a two-view flip over 300 ms by driving one angle from 0 to 90 degrees and deriving each
 * view's X-axis rotation, pivot and vertical offset from that angle. flipForward tips the front
 * view up about its bottom edge while the back view swings into place from below, and flipBackward
 * runs the mirror motion. Both views are made visible at the start and neither is hidden at the
 * end, so the caller's onFlipEnd decides what stays shown.
 */
package app.anim;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

public class FlipAnimator {


    public static void flipForward(final View front,final View back,final FlipListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 90.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rotation = (float) animation.getAnimatedValue();
                // The pivot sits at the bottom center; the width is halved in int arithmetic, so a
                // 201-pixel width pivots at 100.
                front.setPivotX(front.getWidth() / 2);
                front.setPivotY(front.getHeight());
                front.setRotationX(rotation);

                // The front rises in proportion to the angle: with height 200, it moves up 100 at
                // 45 degrees and the full 200 at 90 degrees.
                float frontTransY = front.getHeight() * rotation / 90f;
                front.setTranslationY(-frontTransY);

                back.setPivotX(back.getWidth() / 2);
                back.setPivotY(0f);
                // The back starts one height below and reaches 0 at 90 degrees while its rotation
                // goes from -90 to 0, so it ends flat in the front's old place.
                float backTransY = back.getHeight() - rotation / 90f * back.getHeight();
                back.setRotationX(-(90f - rotation));
                back.setTranslationY(backTransY);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                front.setVisibility(View.VISIBLE);
                back.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so onFlipEnd runs for a
                // cancelled flip too.
                if(listener!=null){
                    listener.onFlipEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    public static void flipBackward(final View front,final View back,final FlipListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 90.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rotation = (float) animation.getAnimatedValue();

                front.setRotationX(-rotation);
                front.setTranslationY(rotation / 90f * front.getHeight());

                back.setPivotX(back.getWidth() / 2);
                // The back hinges on its bottom edge and comes down from one height above: with
                // height 200 at 45 degrees it is offset -100 and tilted 45 degrees.
                back.setPivotY(back.getHeight());

                back.setRotationX(90f - rotation);
                float transY=back.getHeight()-rotation/90f*back.getHeight();
                back.setTranslationY(-transY);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                back.setVisibility(View.VISIBLE);
                front.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if(listener!=null){
                    listener.onFlipEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animator.setDuration(300);
        animator.start();
    }


}
