/*
 * Build switches: both debug queries return the same constant DEBUG, and STAT returns its argument
 * unchanged.
 */
package com.pelverix.model;

/**
 * 构建配置
 */
public class AppConfig {

	/**
	 * 调试版为true：日志、错误信息与较短的上报重试间隔
	 */
	private static final boolean DEBUG = false;

	public static boolean isDebugModel() {
		return DEBUG;
	}

	public static boolean isShowErrMsg() {
		return DEBUG;
	}

	/**
	 * 上报用的目标文字
	 */
	public static String STAT(String target) {
		return target;
	}
}
