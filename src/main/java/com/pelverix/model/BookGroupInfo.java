/*
 * Holds server-given update data with getters only; nothing in this class assigns the fields, so
 * an instance built with new keeps 0 and null.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 在线书的更新信息（服务器给出）：最后更新章节的时间、书的最后更新时间、最新章节数
 */
public class BookGroupInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bookId;

	private long chapterUpdateDate;

	private long lastUpdateDate;

	private int lastChapterCount;

	public String getBookId() {
		return bookId;
	}

	public long getChapterUpdateDate() {
		return chapterUpdateDate;
	}

	public long getLastUpdateDate() {
		return lastUpdateDate;
	}

	public int getLastChapterCount() {
		return lastChapterCount;
	}
}
