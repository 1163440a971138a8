/*
 * Read-only result of buying one chapter; costGold combines gold and coupon spending, while
 * goldNum and coupon are separate balances left afterwards, so costGold need not equal the drop in
 * either balance.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 购买一章的结果（服务器 /buy/chapter）：买到的章节、花费的金币与代金券、买后的余额
 */
public class BuyResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String chapterId;

	private int chapterIndex;

	/**
	 * 花费合计（金币+代金券）
	 */
	private int costGold;

	/**
	 * 买后的金币余额
	 */
	private int goldNum;

	/**
	 * 买后的代金券余额
	 */
	private int coupon;

	public String getChapterId() {
		return chapterId;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public int getCostGold() {
		return costGold;
	}

	public int getGoldNum() {
		return goldNum;
	}

	public int getCoupon() {
		return coupon;
	}
}
