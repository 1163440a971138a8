/*
 * Computes a chapter's list price and payable price once, through getInstance, and formats the
 * price text from the two.
 */
package com.pelverix.model;

/**
 * 一章的应付金币：原价 coin，书有优惠时按优惠算（章节优惠价不高于原价时取优惠价，否则按折扣，向上取整）。
 * 服务器按同一规则计价。
 */
public class PayInfo {

	private final int coin;

	private final int needPayCoin;

	private PayInfo(int coin, int needPayCoin) {
		this.coin = coin;
		this.needPayCoin = needPayCoin;
	}

	public static PayInfo getInstance(Book book, int coin) {
		return new PayInfo(coin, priceOf(book, coin));
	}

	/**
	 * @return 书的优惠下这一章的价格
	 */
	public static int priceOf(Book book, int coin) {
		// A zero or negative price is free, and no discount is applied to it.
		if (coin <= 0) {
			return 0;
		}
		if (book != null && book.hasYouHui()) {
			if (book.getPreferentialChapterPrice() > 0) {
				return Math.min(coin, book.getPreferentialChapterPrice());
			}
			// Discount as a percentage rounded up: coin 15 at discount 80 gives (1200+99)/100 =
			// 12, and coin 7 at 85 gives (595+99)/100 = 6.
			return (coin * book.getDiscount() + 99) / 100;
		}
		return coin;
	}

	/**
	 * @return 应付金币
	 */
	public int getNeedPayCoin() {
		return needPayCoin;
	}

	/**
	 * @return 价格说明，如"本章10金币"，有优惠时带原价
	 */
	public String getPayDesc() {
		// The original price is shown only when the discount actually lowered it.
		if (needPayCoin < coin) {
			return "本章" + needPayCoin + "金币（原价" + coin + "金币）";
		}
		return "本章" + needPayCoin + "金币";
	}
}
