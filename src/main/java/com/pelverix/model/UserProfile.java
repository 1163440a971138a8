/*
 * RecyclerItem holding a user's icon, nickname and signature; the three-argument constructor sets
 * all of them, while the empty one leaves them null. The icon has no getter, so only nickname and
 * signature can be read back.
 */
package com.pelverix.model;

import com.pelverix.adapter.RecyclerItem;

import java.io.Serializable;

public class UserProfile implements RecyclerItem,Serializable
{

	private static final long serialVersionUID = 1L;

	private String userIcon;

	private String userNickName;

	private String userSignature;

	public UserProfile()
	{

	}

	public UserProfile(String userIcon,String userNickName,String userSignature)
	{
		this.userIcon = userIcon;
		this.userNickName = userNickName;
		this.userSignature = userSignature;
	}

	public String getUserNickName()
	{
		return userNickName;
	}

	public String getUserSignature()
	{
		return userSignature;
	}

}
