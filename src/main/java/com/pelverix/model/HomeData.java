/*
 * Aggregates everything the home page response carries: carousel and focus entries, book tags,
 * buglets, a book bag group, icons, focus settings, banners, secondary titles, a recommended
 * banner and free tabs. Most sections have setters, so they can be replaced after loading, but
 * secondary titles, the recommended banner and free tabs can only be read here. Every getter
 * returns the stored reference, so a missing section reads as null and callers must check it.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class HomeData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<CarouselItem> carousels;

	/**
	 * Focus entries use the same CarouselItem type as the carousels.
	 */
	private List<CarouselItem> focus;

	private List<BookTag> bookTags;

	private List<Buglet> buglets;

	private BookBagGroup bags;

	private List<IconItem> icons;

	private FocusInfo extraInfo;

	private List<BannerItem> banners;

	private List<SecondaryTitle> secondaryTitles;

	/**
	 * A single CarouselItem, not a list like the other carousel sections.
	 */
	private CarouselItem recomendBanner;

	private List<FreeTab> freeTabs;

	public List<CarouselItem> getCarousels() {
		return carousels;
	}

	public void setCarousels(List<CarouselItem> carousels) {
		this.carousels = carousels;
	}

	public List<CarouselItem> getFocus() {
		return focus;
	}

	public void setFocus(List<CarouselItem> focus) {
		this.focus = focus;
	}

	public List<BookTag> getBookTags() {
		return bookTags;
	}

	public void setBookTags(List<BookTag> bookTags) {
		this.bookTags = bookTags;
	}

	public List<Buglet> getBuglets() {
		return buglets;
	}

	public void setBuglets(List<Buglet> buglets) {
		this.buglets = buglets;
	}

	public BookBagGroup getBags() {
		return bags;
	}

	public void setBags(BookBagGroup bags) {
		this.bags = bags;
	}

	public List<IconItem> getIcons() {
		return icons;
	}

	public void setIcons(List<IconItem> icons) {
		this.icons = icons;
	}

	public FocusInfo getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(FocusInfo extraInfo) {
		this.extraInfo = extraInfo;
	}

	public List<BannerItem> getBanners() {
		return banners;
	}

	public void setBanners(List<BannerItem> banners) {
		this.banners = banners;
	}

	public List<SecondaryTitle> getSecondaryTitles() {
		return secondaryTitles;
	}

	public CarouselItem getRecomendBanner() {
		return recomendBanner;
	}

	public List<FreeTab> getFreeTabs() {
		return freeTabs;
	}
}
