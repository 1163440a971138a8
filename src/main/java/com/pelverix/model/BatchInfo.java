/*
 * Immutable batch-purchase choice; both values are fixed in the constructor with no range check,
 * so callers keep the start index and count inside the chapter list.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 批量购买的选择：从第 startIndex 章（章节列表中的位置）起买 count 章
 */
public class BatchInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int count;

	private final int startIndex;

	public BatchInfo(int count, int startIndex) {
		this.count = count;
		this.startIndex = startIndex;
	}

	public int getCount() {
		return count;
	}

	public int getStartIndex() {
		return startIndex;
	}
}
