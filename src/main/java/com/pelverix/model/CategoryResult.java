/*
 * Read-only pair of a Category and its list of BookInfo entries, with the list returned as held,
 * not copied.
 */
package com.pelverix.model;

import app.data.model.BookInfo;

import java.io.Serializable;
import java.util.List;

public class CategoryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Category cats;

    private List<BookInfo> books;

    public Category getCats() {
        return cats;
    }

    public List<BookInfo> getBooks() {
        return books;
    }
}
