/*
 * Serializable invite reward settings with built-in defaults for award value and titles; only
 * lastUpdateTime can be set, and no field has a getter.
 */
package com.pelverix.model;

import java.io.Serializable;

public class InviteWelfareConfig implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int inviteAwardMoney = 4; // 邀请成功奖励红包

	private String inviteInfoTitle = "10元红包已到账"; // 邀请成功页面标题

	private String welfareTitle = "每日金币赚不停";

	private String lastUpdateTime;

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}


}
