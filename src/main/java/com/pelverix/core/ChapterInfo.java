/*
 * Immutable chapter identity (index, title, id, online chapter) plus one mutable value: the
 * paragraph index where a page ends, which PageInfo.getChapterInfo fills in after construction.
 */
package com.pelverix.core;

import com.pelverix.model.Chapter;

import java.io.Serializable;

/**
 * 目录中的一章：序号、标题、在线章节；在页面上时还带有该页结束处的段序号
 */
public class ChapterInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int chapterIndex;

	private final String title;

	private final String chapterId;

	/**
	 * 在线书的章节（本地书为 null）
	 */
	private final Chapter onlineChapter;

	/**
	 * Left at 0 until setEndShowableIndex is called.
	 */
	private int endShowableIndex;

	public ChapterInfo(int chapterIndex, String title, String chapterId, Chapter onlineChapter) {
		this.chapterIndex = chapterIndex;
		this.title = title;
		this.chapterId = chapterId;
		this.onlineChapter = onlineChapter;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public String getTitle() {
		return title;
	}

	public String getChapterId() {
		return chapterId;
	}

	public Chapter getOnlineChapter() {
		return onlineChapter;
	}

	/**
	 * Returns the same value as getOnlineChapter.
	 */
	public Chapter getChapter() {
		return onlineChapter;
	}

	public int getEndShowableIndex() {
		return endShowableIndex;
	}

	public void setEndShowableIndex(int endShowableIndex) {
		this.endShowableIndex = endShowableIndex;
	}
}
