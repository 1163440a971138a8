/*
 * Has a single callback with no arguments, so the listener learns only that the flip is over.
 */
package app.anim;

/**
 * 翻转动画结束
 */
public interface FlipListener {
    void onFlipEnd();
}
