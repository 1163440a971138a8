/*
 * Bookmark position: chapterIndex picks the chapter, startShowableIndex the unit within it, and
 * startIndexOfShowable the character offset inside that unit. The class has getters only, so
 * nothing here assigns the fields.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 书签：书中的一个位置（章节、段、段内字符），加时的章节标题与时间。按书存在本地（AddBookmarkTask）
 */
public class Bookmark implements Serializable {

	private static final long serialVersionUID = 1L;

	private int chapterIndex;

	private int startShowableIndex;

	private int startIndexOfShowable;

	private String chapterId;

	private String title;

	private long time;

	public int getChapterIndex() {
		return chapterIndex;
	}

	public int getStartShowableIndex() {
		return startShowableIndex;
	}

	public int getStartIndexOfShowable() {
		return startIndexOfShowable;
	}

	public String getChapterId() {
		return chapterId;
	}

	public String getTitle() {
		return title;
	}

	public long getTime() {
		return time;
	}
}
