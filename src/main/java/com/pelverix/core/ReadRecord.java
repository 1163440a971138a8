/*
 * Stores one reading position per book through ORMLite: chapter index, the paragraph index and
 * character offset of the page start, overall progress and last read time. setLastReadDate keeps
 * the text date and its millisecond column in step, so write the date only through it. Transient
 * fields carry hints for one opening of the book: chapter progress, forced locate, backward layout
 * and source tag. These are not stored in the table and are skipped by Java serialization, but
 * copy carries them along.
 */
package com.pelverix.core;

import common.DateUtil2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 阅读记录（读到哪一章哪一段），每本书一条，存于表 _book_read_record
 */
@DatabaseTable(tableName = "_book_read_record")
public class ReadRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * bookID is the table's id column, so there is one row per book id.
	 */
	@DatabaseField(columnName = "bookID", id = true)
	private String bookID;

	@DatabaseField(columnName = "userId")
	private String userId;

	@DatabaseField(columnName = "chapterIndex")
	private int chapterIndex;

	/**
	 * 页首所在的段（showable）序号
	 */
	@DatabaseField(columnName = "startShowableIndex")
	private int startShowableIndex;

	/**
	 * 页首在该段中的字符位置
	 */
	@DatabaseField(columnName = "startIndexOfShowable")
	private int startIndexOfShowable;

	/**
	 * 阅读进度，百分数
	 */
	@DatabaseField(columnName = "progress")
	private float progress;

	/**
	 * 最后阅读时间，yyyy-MM-dd HH:mm:ss
	 */
	@DatabaseField(columnName = "lastReadDate")
	private String lastReadDate;

	/**
	 * 与 lastReadDate 同一时刻的毫秒数，由 setLastReadDate 一并写入
	 */
	@DatabaseField(columnName = "lastReadDate_millis")
	private long lastReadDate_millis;

	/**
	 * 1 为逻辑删除
	 */
	@DatabaseField(columnName = "isDelLogically")
	private int isDelLogically;

	/**
	 * Sets only the book id. Numbers start at 0 and strings at null, which means chapter 0 from
	 * the start of its first paragraph.
	 */
	public static ReadRecord create(String bookId) {
		ReadRecord readRecord = new ReadRecord();
		readRecord.setBookId(bookId);
		return readRecord;
	}

	public String getBookId() {
		return bookID;
	}

	public void setBookId(String bookId) {
		this.bookID = bookId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public int getStartShowableIndex() {
		return startShowableIndex;
	}

	public void setStartShowableIndex(int startShowableIndex) {
		this.startShowableIndex = startShowableIndex;
	}

	public int getStartIndexOfShowable() {
		return startIndexOfShowable;
	}

	public void setStartIndexOfShowable(int startIndexOfShowable) {
		this.startIndexOfShowable = startIndexOfShowable;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public String getLastReadDate() {
		return lastReadDate;
	}

	/**
	 * 同时写入 lastReadDate_millis（无法解析时为0）
	 */
	public void setLastReadDate(String lastReadDate) {
		this.lastReadDate = lastReadDate;
		// The millisecond column is parsed from the same string with the same pattern, so the two
		// values match whenever the date is set here.
		this.lastReadDate_millis = DateUtil2.getMillonsByDateStr(lastReadDate, "yyyy-MM-dd HH:mm:ss");
	}

	public void setDelLogically(int isDelLogically) {
		this.isDelLogically = isDelLogically;
	}

	/**
	 * 本章读到的百分数（不存库）
	 */
	private transient float chapterProgress;

	/**
	 * 打开时按本记录的位置定位，不用存着的位置（不存库）
	 */
	private transient boolean forceLocate;

	/**
	 * 打开时从这一章的末尾往前排（回到前面的章节时，不存库）
	 */
	private transient boolean backward;

	/**
	 * 记录的来处，调试用（不存库）
	 */
	private transient String from;

	/**
	 * @return 同一位置的一份副本
	 */
	public ReadRecord copy() {
		// Copies every field, transient flags included, so the copy can be changed (for example
		// with setForceLocate) without affecting the original. Strings are shared references,
		// which is fine since Java strings are immutable.
		ReadRecord r = new ReadRecord();
		r.bookID = bookID;
		r.userId = userId;
		r.chapterIndex = chapterIndex;
		r.startShowableIndex = startShowableIndex;
		r.startIndexOfShowable = startIndexOfShowable;
		r.progress = progress;
		r.lastReadDate = lastReadDate;
		r.lastReadDate_millis = lastReadDate_millis;
		r.isDelLogically = isDelLogically;
		r.chapterProgress = chapterProgress;
		r.forceLocate = forceLocate;
		r.backward = backward;
		r.from = from;
		return r;
	}

	public float getChapterProgress() {
		return chapterProgress;
	}

	public void setChapterProgress(float chapterProgress) {
		this.chapterProgress = chapterProgress;
	}

	public boolean isForceLocate() {
		return forceLocate;
	}

	public void setForceLocate(boolean forceLocate) {
		this.forceLocate = forceLocate;
	}

	public boolean isBackward() {
		return backward;
	}

	public void setBackward(boolean backward) {
		this.backward = backward;
	}

	public void setFrom(String from) {
		this.from = from;
	}
}
