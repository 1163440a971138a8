/*
 * Process-wide singleton map from AppPage to the LauncherPage recorded for it; put replaces any
 * earlier entry, and isValid checks only whether the launcher key is present.
 */
package com.pelverix.model;

import java.util.concurrent.ConcurrentHashMap;

import tracking.AppPage;

/**
 * 记录本进程经过的入口页面。进程经由应用启动（launcher）进入时，上报记录才有效。
 */
public class PageRegistry {

	private static final PageRegistry instance = new PageRegistry();

	private final ConcurrentHashMap<AppPage, LauncherPage> pages = new ConcurrentHashMap<>();

	public static PageRegistry getInstance() {
		return instance;
	}

	public void put(AppPage page, LauncherPage launcherPage) {
		pages.put(page, launcherPage);
	}

	public boolean isValid() {
		return pages.containsKey(AppPage.launcher);
	}
}
