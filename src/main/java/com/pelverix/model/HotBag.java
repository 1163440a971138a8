/*
 * Mutable serializable bean for a bag of books, filled through setters; currentCoin is the only
 * field this class lets callers read back, and the others are write-only here.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * 热门书包
 */
public class HotBag implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String intro;

	private int bagIndex;

	private String title;

	private int bookCount;

	private int currentCoin;

	private int originalCoin;

	/**
	 * The setter stores the caller's list by reference, so later changes to that list show through
	 * here.
	 */
	private List<String> covers;

	private long endTime;

	public void setId(String id) {
		this.id = id;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setBagIndex(int bagIndex) {
		this.bagIndex = bagIndex;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBookCount(int bookCount) {
		this.bookCount = bookCount;
	}

	public int getCurrentCoin() {
		return currentCoin;
	}

	public void setCurrentCoin(int currentCoin) {
		this.currentCoin = currentCoin;
	}

	public void setOriginalCoin(int originalCoin) {
		this.originalCoin = originalCoin;
	}

	public void setCovers(List<String> covers) {
		this.covers = covers;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
