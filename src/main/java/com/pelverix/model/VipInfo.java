/*
 * VIP end time in milliseconds, with the time left computed against the device clock.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 用户的VIP信息（服务器 /vip/open 的应答）：VIP到期的时间
 */
public class VipInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * VIP到期的时间（毫秒）
	 */
	private long vipEndTime;

	public long getVipEndTime() {
		return vipEndTime;
	}

	/**
	 * @return VIP免费阅读剩下的毫秒数，已到期时为0
	 */
	public long getVipFreeTime() {
		// Clamped at 0: an end time already past gives 0, never a negative value.
		return Math.max(0L, vipEndTime - System.currentTimeMillis());
	}
}
