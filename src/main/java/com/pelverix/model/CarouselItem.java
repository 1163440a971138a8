/*
 * Serializable carousel entry with image, LandInfo, title, local image id and a source string that
 * marks ZkAd entries.
 */
package com.pelverix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CarouselItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Gson reads this from img, or from icon when the JSON uses that key instead.
	 */
	@SerializedName(value = "img", alternate = {"icon"})
	private String img;

	private LandInfo land;

	private String title;
	// 本地资源id
	private int locImgId;

	private String source;

	public boolean isZk() {
		// True only when source equals ZkAd ignoring case; a null source gives false.
		return "ZkAd".equalsIgnoreCase(source);
	}

	public String getImg() {
		return img;
	}

	public LandInfo getLand() {
		return land;
	}

	public String getTitle() {
		return title;
	}

	public int getLocImgId() {
		return locImgId;
	}
}
