package com.pelverix.model;

/**
 * 经过的入口页面（启动、开屏等）及进入时间
 */
public class LauncherPage {

	private final long enterTime;

	private LauncherPage(long enterTime) {
		this.enterTime = enterTime;
	}

	public static LauncherPage getNewInstance() {
		return new LauncherPage(System.currentTimeMillis());
	}
}
