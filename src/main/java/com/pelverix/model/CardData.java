/*
 * Generic holder for one card's title, type id, payload, right-hand link text and its visibility,
 * a colour value, an expiry and an optionally attached card object.
 */
package com.pelverix.model;

import java.io.Serializable;

public class CardData<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	private String cardTypeId;
	private T data;
	/**
	 * The right text starts as 更多 and is shown by default; the four-argument constructor can
	 * switch showing it off.
	 */
	private String rightText = "更多";
	private int textColor;
	private boolean showRightText = true;
	/**
	 * Stays 0 unless setExpire is called; nothing in this class interprets the value.
	 */
	private long expire = 0; // 卡片过期时间
	private Object card;

	public CardData(){}

	public CardData(String title, String cardTypeId, int textColor, boolean showRightText){
		this.title = title;
		this.cardTypeId = cardTypeId;
		this.textColor = textColor;
		this.showRightText = showRightText;
	}


	public int getTextColor() {
		return textColor;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCardTypeId() {
		return cardTypeId;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public String getRightText() {
		return rightText;
	}

	public void setRightText(String rightText) {
		this.rightText = rightText;
	}

	public boolean isShowRightText() {
		return showRightText;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public Object getCard() {
		return card;
	}

	public void setCard(Object card) {
		// A null argument is ignored, so once a card is attached this setter can replace it but
		// never clear it.
		if(card!=null){
			this.card = card;
		}
	}
}
