/*
 * Serializable value set once by the constructor, with no accessors in this class; bookTag is held
 * by reference.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 标签卡片：标题、数据来源与标签
 */
public class TagCard implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;

	private int tagDataSource;

	private BookTag bookTag;

	public TagCard(String title, int tagDataSource, BookTag bookTag) {
		this.title = title;
		this.tagDataSource = tagDataSource;
		this.bookTag = bookTag;
	}
}
