/*
 * Drives the shelf's pull-down and feeds the parallax views among its siblings. A custom indicator
 * caps how far the user can pull. A UI handler tracks the library's status and stores the pull
 * position on every move. applyParallax then pushes the latest pull and scroll top to each sibling
 * parallax view. The scroll top arrives separately through setParallaxTopAndBottom or
 * restoreAllParallax, so both values are combined on every update.
 */
package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * 书架的下拉布局：下拉只做弹性效果，同级的视差背景（BookShelfParallax、BookShelfParallax2）跟着下拉与列表滑动移动；
 * 下拉距离不超过 setPullMaxHeight 给的高度
 */
public class ShelfPtrFrameLayout extends PtrFrameLayout {

    /**
     * Written by the UI handler callbacks and read through getmStatus. It is volatile so a read on
     * another thread sees the latest write.
     */
    private volatile byte status = PTR_STATUS_INIT;

    /**
     * Zero or less means no cap.
     */
    private int pullMaxHeight = 0;

    private int pullPos = 0;

    private int scrollTop = 0;

    public ShelfPtrFrameLayout(Context context) {
        this(context, null);
    }

    public ShelfPtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShelfPtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPtrIndicator(new PtrIndicator() {
            @Override
            protected void processOnMove(float currentX, float currentY, float offsetX, float offsetY) {
                super.processOnMove(currentX, currentY, offsetX, offsetY);
                // Only a downward move that would pass pullMaxHeight is cut to the room left.
                // Example: with a cap of 200 and a current position of 180, an offset of 40
                // becomes 20; at 200 or more it becomes 0.
                if (pullMaxHeight > 0 && getOffsetY() > 0 && getCurrentPosY() + getOffsetY() > pullMaxHeight) {
                    setOffset(getOffsetX(), Math.max(0, pullMaxHeight - getCurrentPosY()));
                }
            }
        });
        addPtrUIHandler(new PtrUIHandler() {
            @Override
            public void onUIReset(PtrFrameLayout frame) {
                status = PTR_STATUS_INIT;
            }

            @Override
            public void onUIRefreshPrepare(PtrFrameLayout frame) {
                status = PTR_STATUS_PREPARE;
            }

            @Override
            public void onUIRefreshBegin(PtrFrameLayout frame) {
                status = PTR_STATUS_LOADING;
            }

            @Override
            public void onUIRefreshComplete(PtrFrameLayout frame) {
                status = PTR_STATUS_COMPLETE;
            }

            @Override
            public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte st, PtrIndicator indicator) {
                // Current pull distance in pixels; it is combined with the last stored scroll top.
                pullPos = indicator.getCurrentPosY();
                applyParallax();
            }
        });
    }

    /**
     * 下拉的状态：PTR_STATUS_INIT、PREPARE、LOADING、COMPLETE
     */
    public byte getmStatus() {
        return status;
    }

    /**
     * 列表回到顶部：视差背景回到原位（只保留下拉的距离）
     */
    public void restoreAllParallax() {
        scrollTop = 0;
        applyParallax();
    }

    /**
     * 列表上滑：视差背景跟着头部的top（负数）移动
     */
    public void setParallaxTopAndBottom(int top) {
        scrollTop = top;
        applyParallax();
    }

    public void setPullMaxHeight(int height) {
        this.pullMaxHeight = height;
    }

    private void applyParallax() {
        // Siblings are reached through the parent, so nothing happens until this view is attached
        // to a ViewGroup.
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof BookShelfParallax) {
                ((BookShelfParallax) v).setParallaxOffset(pullPos, scrollTop);
            } else if (v instanceof BookShelfParallax2) {
                ((BookShelfParallax2) v).setParallaxOffset(pullPos, scrollTop);
            }
        }
    }
}
