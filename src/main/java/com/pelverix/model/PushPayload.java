/*
 * Holds one LandInfo with no setter; it stays null until deserialization fills it.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 推送消息的自定义内容（custom字段的JSON）
 */
public class PushPayload implements Serializable {

	private static final long serialVersionUID = 1L;

	private LandInfo land;

	public LandInfo getLand() {
		return land;
	}
}
