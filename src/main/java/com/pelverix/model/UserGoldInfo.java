/*
 * Adapter item carrying a user's id, nickname, gold count and icon URL; every field is read-only
 * and no member here assigns one.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.AdapterItem;

import java.io.Serializable;

/**
 * 用户金币信息
 */
public class UserGoldInfo implements AdapterItem,Serializable {

	private static final long serialVersionUID = 1L;

	private String userID;

	private String nickName;

	private int goldNum;

	private String userIconUrl;
	public String getUserID() {
		return userID;
	}

	public String getNickName() {
		return nickName;
	}

	public int getGoldNum() {
		return goldNum;
	}

	public String getUserIconUrl() {
		return userIconUrl;
	}

}
