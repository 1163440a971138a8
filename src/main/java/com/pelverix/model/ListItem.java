/*
 * Generic list row pairing a payload with a view type, plus optional stat info, a lazily created
 * map of string extras and a click callback. setStat returns the item itself, so it can be chained
 * right after construction.
 */
package com.pelverix.model;

import common.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ListItem<T> implements Serializable
{

	private static final long serialVersionUID = 1L;
	private T data;

	private int itemViewType;

	private Map<String, String> extraMap;

	private StatInfo stat;

	private ItemActionListener callbackListener;

	public T getData()
	{
		return data;
	}

	public void setData(T data)
	{
		this.data = data;
	}

	public int getItemViewType()
	{
		return itemViewType;
	}

	public ListItem(int itemViewType)
	{
		this.itemViewType = itemViewType;
	}

	public ListItem(int itemViewType,T data)
	{
		this.itemViewType = itemViewType;
		this.data = data;
	}

	public StatInfo getStat()
	{
		return stat;
	}

	public ListItem<T> setStat(StatInfo stat)
	{
		this.stat = stat;
		return this;
	}

	/**
	 * A key or value that StringUtil.isEmpty reports as empty is dropped silently; the map is
	 * created on the first accepted put, and a repeated key overwrites the earlier value.
	 */
	public void put(String key, String value)
	{
		if (StringUtil.isEmpty(key) || StringUtil.isEmpty(value))
		{
			return;
		}
		if (extraMap == null)
		{
			extraMap = new HashMap<>();
		}
		extraMap.put(key, value);
	}

	public String get(String key)
	{
		// Returns null for an empty key, before any successful put, or when the key is absent.
		if (StringUtil.isEmpty(key) || extraMap == null
				|| extraMap.size() == 0)
		{
			return null;
		}
		return extraMap.get(key);
	}

	public ItemActionListener getCcb()
	{
		return callbackListener;
	}

	public void setCcb(ItemActionListener callbackListener)
	{
		this.callbackListener = callbackListener;
	}

	/**
	 * Receives row actions: callback for a button click with its button index, onReadBtnClick for
	 * a row's read button together with the row's data.
	 */
	public interface ItemActionListener
	{
		/**
		 * 点击
		 */
		void callback(Book book, int position, int btnIndex,StatInfo statInfo);

		/**
		 * 点击每一行的图书阅读时调用的函数
		 */
		boolean onReadBtnClick(StatInfo statInfo, Book book, int position,Object data);

	}

}
