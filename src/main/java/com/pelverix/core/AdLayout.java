/*
 * Holds one ad-slot size in a shared static field, which layout sets and views read, and derives
 * the middle-ad width from the screen width.
 */
package com.pelverix.core;

import com.pelverix.base.SupperApplication;

import common.DensityUtil;

/**
 * 正文中卡片广告的尺寸：排版时定下广告位的高度，视图按它放置广告
 */
public class AdLayout {

	/**
	 * Volatile so a value written on one thread is visible to readers on others; stays 0 until
	 * setWidth is called.
	 */
	private static volatile int width = 0;

	/**
	 * 排版时定下的广告位高度（像素）
	 */
	public static void setWidth(int value) {
		width = value;
	}

	public static int getWidth() {
		return width;
	}

	/**
	 * 章节尾卡片广告的高度，即排版给出的广告位
	 */
	public static int getCardHeight() {
		return width;
	}

	/**
	 * 章节中间广告的宽度：屏宽左右各留 20dp
	 */
	public static int getMiddleWidth() {
		// For example, a 1080 px screen at density 3 gives 1080 - 120 = 960 px.
		return SupperApplication.getScreenWidth() - DensityUtil.dip2px(SupperApplication.getInstance(), 40);
	}
}
