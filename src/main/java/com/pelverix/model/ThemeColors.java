package com.pelverix.model;

/**
 * 全局的主题色
 */
public class ThemeColors {

	/**
	 * 主色（划线、笔记）
	 */
	public static final int GLOBAL_COLOR = 0xFFE8963C;
}
