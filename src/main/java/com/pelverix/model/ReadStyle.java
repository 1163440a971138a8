/*
 * Immutable set of page colors plus an optional background resource and local image path, all
 * fixed at construction.
 */
package com.pelverix.model;

/**
 * 画页面用的颜色与背景（由阅读背景得出）
 */
public class ReadStyle {

	private final int bgColor;

	private final int bgRes;

	private final int textColor;

	/**
	 * 自定义背景图的本地路径，没有时为 null
	 */
	private final String bgLocalPath;

	/**
	 * Stores the values as given with no checks, so bgRes and bgLocalPath may both be set.
	 */
	public ReadStyle(int bgColor, int bgRes, int textColor, String bgLocalPath) {
		this.bgColor = bgColor;
		this.bgRes = bgRes;
		this.textColor = textColor;
		this.bgLocalPath = bgLocalPath;
	}

	public int getBgColor() {
		return bgColor;
	}

	public int getBgRes() {
		return bgRes;
	}

	public int getTextColor() {
		return textColor;
	}

	public String getBgLocalPath() {
		return bgLocalPath;
	}
}
