/*
 * Serializable wrapper for one tag id, readable only through its getter.
 */
package com.pelverix.model;

import java.io.Serializable;

public class FreeTab implements Serializable{
	private static final long serialVersionUID = 1L;

	private String tagId;

	public String getTagId() {
		return tagId;
	}

}
