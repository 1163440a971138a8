/*
 * Ad slot with a display window and a weight for weighted random picking; the running and overall
 * totals are scratch values set while picking and, being transient, left out of Java
 * serialization.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 运营广告位（图片、落地页、标题同 BannerItem）
 */
public class BannerItem2 extends BannerItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 标题 */
	private String name;

	/** 开始展示的时间，yyyy-MM-dd HH:mm:ss */
	private String fire;

	/** 停止展示的时间，yyyy-MM-dd HH:mm:ss */
	private String expire;

	/** 按权重随机挑选时的权重 */
	private int weight;

	/** 挑选时算出的累计权重（不下发） */
	private transient int tmpTotal;

	/** 挑选时算出的权重总和（不下发） */
	private transient int tmpAllTotal;

	public String getName() {
		return name;
	}

	public String getFire() {
		return fire;
	}

	public String getExpire() {
		return expire;
	}

	public int getWeight() {
		return weight;
	}

	public int getTmpTotal() {
		return tmpTotal;
	}

	/**
	 * Example: two items with weights 3 and 5 have running totals 3 and 8, and each gets an
	 * overall total of 8.
	 */
	public void setTmpTotal(int tmpTotal) {
		this.tmpTotal = tmpTotal;
	}

	public int getTmpAllTotal() {
		return tmpAllTotal;
	}

	public void setTmpAllTotal(int tmpAllTotal) {
		this.tmpAllTotal = tmpAllTotal;
	}
}
