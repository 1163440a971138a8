/*
 * Empty marker; instances come only from getNewInstance, and each call makes a new one.
 */
package com.pelverix.model;

/**
 * 经过的入口页面（启动、开屏等）的登记
 */
public class LauncherPage {

	private LauncherPage() {
	}

	public static LauncherPage getNewInstance() {
		return new LauncherPage();
	}
}
