/*
 * Builds local file paths for exported reading records, covers, downloaded books, chapter caches,
 * temp files and the WiFi upload folder. It also reads and writes small per-book flags. Everything
 * depends on the context saved by init: most methods throw if init has not run, while getLocalPath
 * and the two flag readers return null or false instead. Per-book files are named by the MD5 hash
 * of the id.
 */
package com.pelverix.util;

import android.content.Context;

import com.pelverix.model.Book;

import java.io.File;

import app.data.model.UploadManager;
import common.HashUtil;

/**
 * 本地文件路径
 */
public class AnalyticsUtil {

	private static volatile Context appContext = null;

	public static void init(Context context) {
		Context app = context.getApplicationContext();
		// The application context is kept so no Activity is held; if getApplicationContext returns
		// null, the given context is used.
		appContext = app != null ? app : context;
	}

	/**
	 * 阅读记录导出文件：外部存储上的应用目录，不可用时为应用内部目录
	 */
	public static String getFilePath() {
		// getExternalFilesDir returns null when external storage is unavailable, which triggers
		// the fallback to internal storage.
		File dir = appContext.getExternalFilesDir(null);
		if (dir == null) {
			dir = appContext.getFilesDir();
		}
		return new File(dir, "read_record.json").getAbsolutePath();
	}

	/**
	 * 不从渠道包加载运行时配置（RunTimeConfigImpl）时为true
	 */
	public static boolean isRunTimeConfigDisabled() {
		return false;
	}

	/**
	 * 应用启动：上报积存的统计
	 */
	public static void start() {
		UploadManager.submitForStatRecord();
	}

	/**
	 * 书封面的本地缓存文件
	 */
	public static String getCoverPath(Book book) {
		File dir = new File(appContext.getFilesDir(), "covers");
		// mkdirs is called on every path request, so callers can write to the returned file
		// without creating its folder.
		dir.mkdirs();
		return new File(dir, HashUtil.toMd5(book.getBookID()) + ".jpg").getAbsolutePath();
	}

	/**
	 * 下载的书文件：扩展名取书的格式（txt、epub…），没有时为 book
	 */
	public static String getBookPath(Book book) {
		File dir = new File(appContext.getFilesDir(), "books");
		dir.mkdirs();
		String format = book.getBookFormat();
		// Example: a format of " EPUB " gives extension "epub"; a null or blank format gives
		// "book".
		String ext = format == null || format.trim().length() == 0 ? "book" : format.trim().toLowerCase();
		return new File(dir, HashUtil.toMd5(book.getBookID()) + "." + ext).getAbsolutePath();
	}

	/**
	 * 书封面的本地缓存文件（按书id），同 getCoverPath
	 */
	public static String getLocalPath(String bookId) {
		// Returns null instead of throwing when the id is missing or init has not run yet.
		if (bookId == null || appContext == null) {
			return null;
		}
		File dir = new File(appContext.getFilesDir(), "covers");
		dir.mkdirs();
		return new File(dir, HashUtil.toMd5(bookId) + ".jpg").getAbsolutePath();
	}

	/**
	 * WiFi传书收下的文件放在这里
	 */
	public static String getWifiUploadDir() {
		File dir = new File(appContext.getFilesDir(), "wifi_upload");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * 在线书一章的本地缓存文件（下载或购买后写入）
	 */
	public static String getChapterFilePath(String bookId, String chapterId) {
		// Chapters sit in a folder named by the hashed book id, so all chapters of one book share
		// one folder.
		File dir = new File(new File(appContext.getFilesDir(), "chapters"), HashUtil.toMd5(bookId));
		dir.mkdirs();
		return new File(dir, HashUtil.toMd5(chapterId) + ".txt").getAbsolutePath();
	}

	/**
	 * 记着这本书"自动购买下一章"开关的文件
	 */
	public static String getAutoBuyFilePath(String bookId) {
		File dir = new File(appContext.getFilesDir(), "auto_buy");
		dir.mkdirs();
		return new File(dir, HashUtil.toMd5(bookId)).getAbsolutePath();
	}

	/**
	 * @return 这本书记下的自动购买开关；没有记下或读不出时为 false
	 */
	public static boolean readAutoBuy(String bookId) {
		File f = new File(getAutoBuyFilePath(bookId));
		try {
			// Only a file whose trimmed text is "1" gives true; "0", a missing file or a read
			// error give false.
			return f.isFile() && "1".equals(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").trim());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 记下这本书的自动购买开关
	 */
	public static void saveAutoBuy(String bookId, boolean autoBuy) {
		try {
			// Writes "1" or "0", replacing any earlier content; a write error is printed and then
			// ignored.
			java.nio.file.Files.write(new File(getAutoBuyFilePath(bookId)).toPath(), (autoBuy ? "1" : "0").getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 临时文件目录，以/结尾
	 */
	public static String getTempDir() {
		File dir = new File(appContext.getCacheDir(), "temp");
		dir.mkdirs();
		// The trailing slash lets callers append a file name directly.
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * @return 这本书开着“免费阅读（有广告）”
	 */
	public static boolean isAdvertOpen(String bookId) {
		// Reads a flag from a separate "book_reading" prefs file under a per-book key, and gives
		// false when the flag is unset, the id is null or init has not run.
		return appContext != null && bookId != null
				&& appContext.getSharedPreferences("book_reading", Context.MODE_PRIVATE).getBoolean("advert_open_" + bookId, false);
	}

	/**
	 * @return 这本书已经提示过“可关闭免费阅读（有广告）”
	 */
	public static boolean isFreeReadTipShown(String bookId) {
		return appContext != null && bookId != null
				&& appContext.getSharedPreferences("book_reading", Context.MODE_PRIVATE).getBoolean("free_read_tip_" + bookId, false);
	}
}
