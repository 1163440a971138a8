/*
 * Serializable book bundle whose only behaviour is converting itself into a HotBag for display,
 * copying id, intro, index, title, count and covers.
 */
package com.pelverix.model;

import common.DateUtil;

import java.io.Serializable;
import java.util.List;

/**
 * 图书包
 */
public class BookBag2 implements Serializable
{

	private static final long serialVersionUID = 1L;

	private String id;

	private String title;

	private String intro;

	private int index;

	private int num;

	private int goldNum;

	private String endTime;

	// 封面组图
	private List<String> urls;

	public HotBag toHotModelByBag()
	{
		HotBag hotBag = new HotBag();
		hotBag.setId(id);
		hotBag.setIntro(intro);
		hotBag.setBagIndex(index);
		hotBag.setTitle(title);
		hotBag.setBookCount(num);
		// The original price is computed from the current price read back from hotBag, so it is
		// always goldNum above it; with current 1 and goldNum 9 it becomes 10.
		hotBag.setCurrentCoin(1);
		hotBag.setOriginalCoin(hotBag.getCurrentCoin() + goldNum);
		hotBag.setCovers(urls);
		try
		{
			// A failure to parse endTime is printed and swallowed, so the bag is still returned,
			// just without an end time set.
			hotBag.setEndTime(DateUtil.getMillonsByDateStr(endTime,
					"yyyy-MM-dd HH:mm:ss"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return hotBag;
	}
}
