/*
 * Running y offset: reset sets it and each increment adds to it.
 */
package com.pelverix.model;

/**
 * 排版时竖直方向的当前位置（y，像素）
 */
public class LayoutCursor {

	private float sy = 0;

	public void reset(float y) {
		sy = y;
	}

	public void increment(float dy) {
		sy += dy;
	}

	/**
	 * @param tag 这一步的说明（如段间距 "duan"）
	 */
	public void increment(float dy, String tag) {
		// The tag is ignored, so this behaves exactly like increment(dy).
		increment(dy);
	}

	public float getSy() {
		return sy;
	}
}
