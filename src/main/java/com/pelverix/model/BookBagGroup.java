/*
 * Named group of book bundles placed at a configured position, all read-only; the bag list is
 * returned as held, not copied.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class BookBagGroup implements Serializable
{

	private static final long serialVersionUID = 1L;

	/** 配置位置 **/
	private int position;

	/** 名称 **/
	private String name;

	/** 图书包 **/
	private List<BookBag2> bookBags;

	public String getName()
	{
		return name;
	}

	public List<BookBag2> getBookBags()
	{
		return bookBags;
	}

	public int getPosition()
	{
		return position;
	}

}
