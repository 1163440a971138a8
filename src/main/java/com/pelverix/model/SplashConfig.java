/*
 * Read-only splash entry with getters and one check for the time window.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 开屏配置（服务器下发的开屏列表中的一项）
 */
public class SplashConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	/**
	 * 是广告（显示"广告"标记）
	 */
	private boolean advert;

	/**
	 * 开屏占的比例（%），其余给SDK广告
	 */
	private int tmpTotal;

	/**
	 * 显示秒数
	 */
	private long duration;

	/**
	 * 点击后去的落地页
	 */
	private LandInfo land;

	private String imageUrl;

	/**
	 * 显示时段，"yyyy-MM-dd HH:mm:ss"，为空时不限
	 */
	private String startTime;

	/**
	 * Uses the same format as startTime; null leaves the end open.
	 */
	private String endTime;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isAdvert() {
		return advert;
	}

	public int getTmpTotal() {
		return tmpTotal;
	}

	public long getDuration() {
		return duration;
	}

	public LandInfo getLand() {
		return land;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param now "yyyy-MM-dd HH:mm:ss"
	 */
	public boolean isShowingAt(String now) {
		// Compares times as strings, which works only because the fixed-width, zero-padded format
		// sorts in time order; both ends are inclusive, and a null bound leaves that side open.
		return (startTime == null || startTime.compareTo(now) <= 0) && (endTime == null || endTime.compareTo(now) >= 0);
	}
}
