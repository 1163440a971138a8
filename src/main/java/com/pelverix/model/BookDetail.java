/*
 * Bundles what a book detail response carries: the book list, related books, author info, category
 * and tag results, a RecommendItem and a tag data source code, all read-only.
 */
package com.pelverix.model;

import app.data.model.BookInfo;

import java.io.Serializable;
import java.util.List;

public class BookDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to false, so a response that never sets it reads as not ended.
	 */
	private boolean isEnd = false;

	private List<BookInfo> books;

	private List<BookInfo> releateBooks;

	private AuthorInfo author;

	private CategoryResult categoryRst;

	private TagResult tagRst;

	private RecommendItem queryRst;

	private int tagDataSource;

	public boolean isEnd() {
		return isEnd;
	}

	public List<BookInfo> getBooks() {
		return books;
	}

	public int getTagDataSource() {
		return tagDataSource;
	}

	public List<BookInfo> getReleateBooks() {
		return releateBooks;
	}

	public AuthorInfo getAuthor() {
		return author;
	}

	public CategoryResult getCategoryRst() {
		return categoryRst;
	}
	public TagResult getTagRst() {
		return tagRst;
	}

	public RecommendItem getQueryRst() {
		return queryRst;
	}
}
