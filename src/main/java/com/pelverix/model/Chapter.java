/*
 * Mutable chapter record with id, title, one-based index and price in coins, all settable and
 * stored exactly as given.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 章节
 */
public class Chapter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String title;

	/**
	 * 章节在书中的序号，从1起
	 */
	private int chapterIndex;

	/**
	 * 本章价格（金币），0 为免费
	 */
	private int coin;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public int getCoin() {
		return coin;
	}

	/**
	 * Any int is stored as given; only 0 means free.
	 */
	public void setCoin(int coin) {
		this.coin = coin;
	}
}
