/*
 * Snapshot of one recent book, set only through the constructor; the class declares no getters or
 * setters.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 最近阅读的书（阅读记录与书籍表联查的一行）
 */
public class LastReadBook implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bookID;

	private String title;

	private String author;

	private String coverURL;

	/**
	 * 最后阅读时间的毫秒数
	 */
	private String lastReadDateMillis;

	/**
	 * The last-read time arrives as a string of milliseconds and is stored unparsed.
	 */
	public LastReadBook(String bookID, String title, String author, String coverURL, String lastReadDateMillis) {
		this.bookID = bookID;
		this.title = title;
		this.author = author;
		this.coverURL = coverURL;
		this.lastReadDateMillis = lastReadDateMillis;
	}
}
