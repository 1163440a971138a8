/*
 * Maps a theme key string to one of six fixed reading themes and builds the page-colour model from
 * it. Every public lookup goes through toModel, which resolves the key with toTheme. A key with no
 * match, including null, gets the first theme.
 */
package com.pelverix.core;

import com.pelverix.model.ReadTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 阅读背景表：把阅读设置里的背景编号转成背景与文字颜色
 */
public class ReadStyleConverter {

	private static final List<ReadTheme> THEMES;

	static {
		List<ReadTheme> list = new ArrayList<ReadTheme>();
		list.add(new ReadTheme("1", "米黄", 0xFFF5EBD5, 0, 0xFF3B3226));
		list.add(new ReadTheme("2", "护眼", 0xFFCCE8CF, 0, 0xFF233A26));
		list.add(new ReadTheme("3", "羊皮纸", 0xFFE6D3B1, 0, 0xFF4A3A24));
		list.add(new ReadTheme("4", "粉红", 0xFFF8E1E4, 0, 0xFF4B2C31));
		list.add(new ReadTheme("5", "天蓝", 0xFFDCE9F5, 0, 0xFF22313F));
		list.add(new ReadTheme("6", "白", 0xFFFFFFFF, 0, 0xFF333333));
		// Wrapped as unmodifiable so callers of getThemes cannot add or reorder themes, which
		// keeps index 0 as the fallback.
		THEMES = Collections.unmodifiableList(list);
	}

	public static List<ReadTheme> getThemes() {
		return THEMES;
	}

	/**
	 * @return 编号对应的背景，未知编号用第一个
	 */
	public static ReadTheme toTheme(String themeKey) {
		for (ReadTheme theme : THEMES) {
			if (theme.getId().equals(themeKey)) {
				return theme;
			}
		}
		// Reached for null or unknown keys, since getId().equals then matches no theme.
		return THEMES.get(0);
	}

	public static com.pelverix.model.ReadStyle getStyle(String styleName) {
		return toModel(styleName);
	}

	public static com.pelverix.model.ReadStyle convert(int styleId) {
		// A numeric style id becomes its decimal string; for example, 2 becomes "2", the id of the
		// second theme.
		return toModel(String.valueOf(styleId));
	}

	/**
	 * @param styleData 阅读设置的背景编号（{@link ReadStyle#getStyleData()}）
	 */
	public static com.pelverix.model.ReadStyle toModel(String styleData) {
		ReadTheme theme = toTheme(styleData);
		// Background colour, background resource and text colour come from the theme; the last
		// model argument is passed as null.
		return new com.pelverix.model.ReadStyle(theme.getBgColor(), theme.getBgRes(), theme.getTextColor(), null);
	}
}
