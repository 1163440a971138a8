/*
 * Maps a reading style to a font label, and every style currently gets the default label.
 */
package com.pelverix.model;

import com.pelverix.core.ReadStyle;

/**
 * 阅读字体的名称
 */
public class FontStyles {

	public static final String DEFAULT = "默认";

	/**
	 * @return 阅读设置所用字体的名称；只有系统默认字体
	 */
	public static String getFontStyleLable(ReadStyle style) {
		return DEFAULT;
	}
}
