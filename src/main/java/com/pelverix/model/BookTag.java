/*
 * Serializable book tag, a named list of BookItems with a layout, that can report how long it
 * stays valid, wrap itself in a TagCard and produce a trimmed copy. The remaining lifetime is only
 * computed when expire is set, and it then also needs currentTime.
 */
package com.pelverix.model;

import common.DateUtil;

import java.io.Serializable;
import java.util.List;

public class BookTag implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private int layout;

	private String name;

	private String expire;

	private String currentTime;

	private List<BookItem> books;

	private int tagDataSource;

	private int hideMore;

	private int tempTotalCount;

	/**
	 * Defaults: no expiry, data source 1, and a total count of -1 that getTempTotalCount turns
	 * into 10.
	 */
	public BookTag(){
		expire = null;
		tagDataSource = 1;
		tempTotalCount = -1;
	}
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLayout() {
		return layout;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}

	public List<BookItem> getBooks() {
		return books;
	}

	public int getTagDataSource() {
		return tagDataSource;
	}

	public void setTagDataSource(int tagDataSource) {
		this.tagDataSource = tagDataSource;
	}

	public TagCard getTempCard() {
		return new TagCard(name, tagDataSource, this);
	}

	public int getTempTotalCount() {
		// Non-positive counts fall back to 10, so the default -1 and also 0 both read as 10, while
		// 25 stays 25.
		return tempTotalCount <= 0 ? 10 : tempTotalCount;
	}

	/**
	 * Copies only data source, id, name and layout; books, expiry, current time, hide flag and
	 * total count keep the new instance's defaults.
	 */
	public BookTag getSimpleClone() {
		BookTag bt = new BookTag();
		bt.setTagDataSource(getTagDataSource());
		bt.setId(getId());
		bt.setName(getName());
		bt.setLayout(getLayout());
		return bt;
	}

	public int getHideMore() {
		return hideMore;
	}

	/**
	 * 获取有效持续时间
	 */
	public long getResidualTime() {
		long alivetime = 0;
		// With a null or empty expire the result stays 0; otherwise it is the parsed expire minus
		// the parsed currentTime, so an expire already past gives a negative value.
		if (expire != null && expire.length() > 0) {
			long current = DateUtil.getMillonsByDateStr(currentTime, "yyyy-MM-dd HH:mm:ss");
			long expireDate = DateUtil.getMillonsByDateStr(expire, "yyyy-MM-dd HH:mm:ss");
			alivetime = expireDate - current;
		}
		return alivetime;
	}
}
