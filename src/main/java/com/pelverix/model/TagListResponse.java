/*
 * Serializable response wrapping a package-private list of BookTags, returned as held.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class TagListResponse implements Serializable
{

	private static final long serialVersionUID = 1L;
	List<BookTag> tags;

	public List<BookTag> getTags()
	{
		return tags;
	}

}
