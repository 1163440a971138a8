/*
 * Immutable description of one selectable reading background; the constructor fixes every value
 * and getters expose them.
 */
package com.pelverix.model;

/**
 * 可选的阅读背景：编号、名称、背景色（或背景图资源）、文字颜色
 */
public class ReadTheme {

	private final String id;

	private final String name;

	/**
	 * Colors are plain int values as passed in, and this class never converts or checks them.
	 */
	private final int bgColor;

	private final int bgRes;

	private final int textColor;

	public ReadTheme(String id, String name, int bgColor, int bgRes, int textColor) {
		this.id = id;
		this.name = name;
		this.bgColor = bgColor;
		this.bgRes = bgRes;
		this.textColor = textColor;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getBgColor() {
		return bgColor;
	}

	/**
	 * @return 背景图资源，0 为纯色背景
	 */
	public int getBgRes() {
		return bgRes;
	}

	public int getTextColor() {
		return textColor;
	}
}
