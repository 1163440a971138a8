/*
 * Serializable secondary title that converts into an IconItem carrying the same icon, name and
 * land.
 */
package com.pelverix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SecondaryTitle implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Gson accepts icon or img here, and name or title for the field below, so either JSON key
	 * fills the same field.
	 */
	@SerializedName(value = "icon", alternate = {"img"})
	private String icon;

	@SerializedName(value = "name", alternate = {"title"})
	private String name;
	private LandInfo land;

	public String getIcon() {
		return icon;
	}

	public LandInfo getLand() {
		return land;
	}

	public IconItem toIcon(){
		IconItem iconItem = new IconItem();
		iconItem.setIcon(this.icon);
		iconItem.setLand(this.land);
		iconItem.setName(this.name);
		return iconItem;
	}
}
