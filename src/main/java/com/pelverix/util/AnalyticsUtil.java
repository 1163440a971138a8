package com.pelverix.util;

import android.content.Context;

import java.io.File;

/**
 * 本地文件路径
 */
public class AnalyticsUtil {

	private static volatile Context appContext = null;

	public static void init(Context context) {
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
	}

	/**
	 * 阅读记录导出文件：外部存储上的应用目录，不可用时为应用内部目录
	 */
	public static String getFilePath() {
		File dir = appContext.getExternalFilesDir(null);
		if (dir == null) {
			dir = appContext.getFilesDir();
		}
		return new File(dir, "read_record.json").getAbsolutePath();
	}
}
