/*
 * Serializable bean pairing an icon and title with the LandInfo to open; its fields are set
 * through setters and have no getters here.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 热门标签
 */
public class HotTag implements Serializable {

	private static final long serialVersionUID = 1L;

	private String iconUrl;

	private String title;

	private LandInfo land;

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLand(LandInfo land) {
		this.land = land;
	}
}
