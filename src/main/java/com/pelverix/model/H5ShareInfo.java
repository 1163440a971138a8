/*
 * Read-only share payload with getters and no setters, so its fields stay null until a
 * deserializer fills them.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * 网页给出的分享内容（JSON）：标题、地址、描述、图标，分享面板的平台（SHARE_MEDIA 的名称）与标题
 */
public class H5ShareInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;

	private String url;

	private String description;

	private String icon;

	/**
	 * Platform names as plain strings; null when the payload omits the list, so check before
	 * iterating.
	 */
	private List<String> platforms;

	private String panelTitle;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public List<String> getPlatforms() {
		return platforms;
	}

	public String getPanelTitle() {
		return panelTitle;
	}
}
