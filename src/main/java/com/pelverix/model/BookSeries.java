/*
 * Topic with an id and name fixed by the constructor, and a book list that starts empty.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 专题（书单）：id 与名称
 */
public class BookSeries implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private List<Book> books = new ArrayList<Book>();

	public BookSeries(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return 专题里的书（服务器给出）
	 */
	public List<Book> getBooks() {
		// Returns the held list itself, so changes made by the caller show in this series;
		// setBooks can replace it.
		return books;
	}

	public void setBooks(List<Book> books) {
		this.books = books;
	}
}
