/*
 * Icon entry filled through its setters and turned into a HotTag, with icon mapped to the icon
 * URL, name to title and land passed on unchanged.
 */
package com.pelverix.model;

import java.io.Serializable;

public class IconItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String icon;

	private String name;

	private LandInfo land;

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLand(LandInfo land) {
		this.land = land;
	}

	public HotTag toHotModelByTag(){
		HotTag hotTag = new HotTag();
		hotTag.setIconUrl(icon);
		hotTag.setTitle(name);
		hotTag.setLand(land);
		return hotTag;
	}
}
