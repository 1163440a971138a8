/*
 * ORMLite row for one book in the feed area, keyed by book id; GroupDao stores and caches these
 * rows. createDefaultBF starts an entry in the pool, unfattened and with a 20-chapter threshold,
 * and leaves bookId and the chapter counts to the caller, which must set bookId before saving
 * because it is the primary key. feedPool and feedStatus are separate columns, so pool membership
 * and fattened state change independently.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 养肥区的一本书，存于表 _book_feed：从加入时的章节数（feedChapterStart）起，更新满 feedChapters 章算“养肥”，
 * 养肥后移出养肥区放回书架
 */
@DatabaseTable(tableName = "_book_feed")
public class BookFeed implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 在养肥区中
	 */
	public static final int POOL_IN = 1;

	/**
	 * 已移出养肥区
	 */
	public static final int POOL_OUT = 0;

	public static final int STAUTS_UNFATTENED = 0;

	public static final int STAUTS_FATTENED = 1;

	/**
	 * 默认更新多少章算养肥
	 */
	private static final int DEFAULT_FEED_CHAPTERS = 20;

	@DatabaseField(columnName = "bookId", id = true)
	private String bookId;

	@DatabaseField(columnName = "maxChapters")
	private int maxChapters;

	@DatabaseField(columnName = "feedChapterStart")
	private int feedChapterStart;

	/**
	 * Threshold chapter count; in this class only createDefaultBF assigns it, and there is no
	 * setter, so other values come only from stored rows.
	 */
	@DatabaseField(columnName = "feedChapters")
	private int feedChapters;

	@DatabaseField(columnName = "feedPool")
	private int feedPool;

	@DatabaseField(columnName = "feedStatus")
	private int feedStatus;

	/**
	 * 养肥时书的更新时间（服务器时间）
	 */
	@DatabaseField(columnName = "fatenedTime")
	private long fatenedTime;

	/**
	 * 养肥时的本机时间
	 */
	@DatabaseField(columnName = "fatenedLocalTime")
	private long fatenedLocalTime;

	/**
	 * 书架上的这本书，读出时填上
	 */
	private transient Book book;

	/**
	 * 新加入养肥区的一项：在养肥区中、未养肥、默认章节数
	 */
	public static BookFeed createDefaultBF() {
		BookFeed bf = new BookFeed();
		bf.feedPool = POOL_IN;
		bf.feedStatus = STAUTS_UNFATTENED;
		bf.feedChapters = DEFAULT_FEED_CHAPTERS;
		return bf;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public int getMaxChapters() {
		return maxChapters;
	}

	public void setMaxChapters(int maxChapters) {
		this.maxChapters = maxChapters;
	}

	public int getFeedChapterStart() {
		return feedChapterStart;
	}

	public void setFeedChapterStart(int feedChapterStart) {
		this.feedChapterStart = feedChapterStart;
	}

	public int getFeedChapters() {
		return feedChapters;
	}

	public int getFeedPool() {
		return feedPool;
	}

	public void setFeedPool(int feedPool) {
		this.feedPool = feedPool;
	}

	public int getFeedStatus() {
		return feedStatus;
	}

	public void setFeedStatus(int feedStatus) {
		this.feedStatus = feedStatus;
	}

	public void setFatenedTime(long fatenedTime) {
		this.fatenedTime = fatenedTime;
	}

	public long getFatenedLocalTime() {
		return fatenedLocalTime;
	}

	public void setFatenedLocalTime(long fatenedLocalTime) {
		this.fatenedLocalTime = fatenedLocalTime;
	}

	/**
	 * Null until setBook; GroupDao.queryAll fills it, with null when the book is no longer on the
	 * shelf. Being transient and unannotated, it stays out of both Java serialization and the
	 * table.
	 */
	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}
}
