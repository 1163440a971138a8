/*
 * Video-unlock settings from the server plus the local watch state; canWatch compares the device
 * clock with the last watch time and the interval.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 看视频解锁章节的配置（服务器 /unlock/config）：每看一次解锁几章、还能看几次、两次之间隔几分钟
 */
public class ChapterUnlockConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 看一次视频解锁的章数
	 */
	private int chapterNum;

	/**
	 * 还能看的视频次数
	 */
	private int videoNum;

	/**
	 * 两次观看之间至少隔的分钟数
	 */
	private int intervalMinutes;

	/**
	 * 上次观看的时间（毫秒）
	 */
	private long nearWatchTime;

	/**
	 * 服务器要求重新取配置（次数已用完或换了一天）
	 */
	private boolean resetData;

	/**
	 * @return 离上次观看已过了间隔，可以再看
	 */
	public boolean canWatch() {
		// Example: interval 5 gives 300000 ms, so another watch is allowed 300000 ms after
		// nearWatchTime; the 60000L literal makes the product a long, so large intervals do not
		// overflow int.
		return System.currentTimeMillis() - nearWatchTime >= intervalMinutes * 60000L;
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public int getVideoNum() {
		return videoNum;
	}

	public void setVideoNum(int videoNum) {
		this.videoNum = videoNum;
	}

	public int getIntervalMinutes() {
		return intervalMinutes;
	}

	public long getNearWatchTime() {
		return nearWatchTime;
	}

	public void setNearWatchTime(long nearWatchTime) {
		this.nearWatchTime = nearWatchTime;
	}

	public boolean isResetData() {
		return resetData;
	}
}
