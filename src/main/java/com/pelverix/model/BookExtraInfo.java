/*
 * ORMLite row with bookId as primary key, so the table holds at most one chapter count per book,
 * together with updateTime.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 书籍附加信息（章节数），存于表 _book_extra_info
 */
@DatabaseTable(tableName = "_book_extra_info")
public class BookExtraInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "bookId", id = true)
	private String bookId;

	@DatabaseField(columnName = "chapterCount")
	private int chapterCount;

	/**
	 * Stored as a long column; this class never sets it on its own, so it stays 0 unless a caller
	 * sets it.
	 */
	@DatabaseField(columnName = "updateTime")
	private long updateTime;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public int getChapterCount() {
		return chapterCount;
	}

	public void setChapterCount(int chapterCount) {
		this.chapterCount = chapterCount;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
}
