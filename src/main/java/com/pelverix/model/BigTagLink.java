/*
 * Serializable pair of a tag type string and a URL, readable only through getters.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BigTagLink implements Serializable{
	private static final long serialVersionUID = 1L;
	private String bigTagType;

	private String url;

	public String getBigTagType()
	{
		return bigTagType;
	}

	public String getUrl()
	{
		return url;
	}

}
