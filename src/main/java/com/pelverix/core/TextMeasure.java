/*
 * Static helpers for layout: build the body Paint from the reading settings, turn
 * Paint.FontMetrics into heights and spacing, and strip leading full-width indent spaces.
 */
package com.pelverix.core;

import android.content.Context;
import android.graphics.Paint;

/**
 * 排版用的画笔与字体尺寸
 */
public class TextMeasure {

	private static final String INDENT = "\u3000";

	/**
	 * 正文画笔：字号取自阅读设置（像素）
	 */
	public static Paint createPaint(ReadStyle style, Context context) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setSubpixelText(true);
		// Falls back to 54 px, the default font size, when there is no style or the size is not
		// positive.
		paint.setTextSize(style != null && style.getFontSize() > 0 ? style.getFontSize() : 54);
		return paint;
	}

	public static Paint.FontMetrics getMetrics(Paint paint) {
		return paint.getFontMetrics();
	}

	/**
	 * 字的高度：基线上下的 ascent 到 descent
	 */
	public static float getTextHeight(Paint.FontMetrics fm) {
		return fm.descent - fm.ascent;
	}

	/**
	 * 页脚一行的高度：top 到 descent
	 */
	public static float getTitleHeight(Paint.FontMetrics fm) {
		return fm.descent - fm.top;
	}

	/**
	 * 一行占的高度：top 到 bottom
	 */
	public static float getLineHeight(Paint.FontMetrics fm) {
		return fm.bottom - fm.top;
	}

	/**
	 * 行距：字高加行间空白，乘以倍数
	 */
	public static float getLineSpacing(Paint.FontMetrics fm, float multiple) {
		// For example, ascent -40, descent 10, leading 2 and multiple 1.5 give (10 + 40 + 2) * 1.5
		// = 78.
		return (fm.descent - fm.ascent + fm.leading) * multiple;
	}

	/**
	 * 去掉行首的全角空格（段首缩进）
	 */
	public static String trimIndent(String s) {
		if (s == null) {
			return null;
		}
		int i = 0;
		// Loops so that several indent characters in a row are all removed; a string made only of
		// indents yields an empty string.
		while (s.startsWith(INDENT, i)) {
			i += INDENT.length();
		}
		return s.substring(i);
	}
}
