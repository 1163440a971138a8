/*
 * Serializable holder pairing a book id and title with its key; the class offers setters only.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 图书密钥
 */
public class BookKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bookID;

	private String key;

	private String bookTitle;

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}
}
