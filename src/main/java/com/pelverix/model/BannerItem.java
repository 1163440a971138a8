package com.pelverix.model;

import java.io.Serializable;

/**
 * Carousel entry with an extra position that stays at its default of -1, since no member here
 * assigns it.
 */
public class BannerItem extends CarouselItem implements Serializable{

	private static final long serialVersionUID = 1L;

	private int position = -1;

	public int getPosition() {
		return position;
	}
}
