/*
 * One page of BookItems with an end flag, both read-only; isEnd defaults to false.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class PagedBooks implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean isEnd;

	private List<BookItem> books;

	public boolean isEnd() {
		return isEnd;
	}

	public List<BookItem> getBooks() {
		return books;
	}

}
