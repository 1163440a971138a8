/*
 * One-method callback interface over an Android MotionEvent, usable as a lambda.
 */
package com.pelverix.model;

import android.view.MotionEvent;

/**
 * 阅读视图的触摸事件先交给它；返回 true 时视图不再处理
 */
public interface OnMyTouchListener {

	boolean onMyTouch(MotionEvent event);
}
