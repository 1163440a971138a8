/*
 * Immutable book-and-chapter pair, plus static helpers that record per book, in the
 * reading_position SharedPreferences file, whether it has already been opened this way.
 */
package com.pelverix.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverix.base.SupperApplication;

import java.io.Serializable;

/**
 * 待打开的阅读位置（书与章节），如渠道包安装后直接打开的书
 */
public class ReadingPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String bookId;

	private final int chapterIndex;

	public ReadingPosition(String bookId, int chapterIndex) {
		this.bookId = bookId;
		this.chapterIndex = chapterIndex;
	}

	public String getBookId() {
		return bookId;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	private static SharedPreferences prefs() {
		return SupperApplication.getInstance().getSharedPreferences("reading_position", Context.MODE_PRIVATE);
	}

	/**
	 * @return 这本书是否已经按此方式打开过
	 */
	public static boolean isOpened(String bookId) {
		// A null id returns false without touching preferences, and an unknown id defaults to
		// false.
		return bookId != null && prefs().getBoolean(bookId, false);
	}

	public static void setOpened(String bookId) {
		// apply writes asynchronously, so the flag shows in memory at once but reaches disk later.
		prefs().edit().putBoolean(bookId, true).apply();
	}
}
