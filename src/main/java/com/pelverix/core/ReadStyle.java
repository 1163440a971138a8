/*
 * Holds the single persisted reading-settings row through ORMLite and derives page colours from
 * it. The theme key is backgroundId when one is set, otherwise styleId as text. getStyleName,
 * getStyleData and getReaderStyle all go through that key, and getReaderStyle passes it to
 * ReadStyleConverter. isNightMode reads the global ThemeManager, not the stored nightMode column.
 */
package com.pelverix.core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 阅读设置（字号、行距、边距、背景、夜间模式等），只存一条，id 为 1，存于表 _read_style
 */
@DatabaseTable(tableName = "_read_style")
public class ReadStyle implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * createDefault sets this to 1 so the settings map to a single row.
	 */
	@DatabaseField(columnName = "id", id = true)
	private int id;

	/**
	 * 样式编号，由 ReadStyleConverter 转成颜色和背景
	 */
	@DatabaseField(columnName = "styleId")
	private int styleId;

	/**
	 * 字号，像素
	 */
	@DatabaseField(columnName = "fontSize")
	private int fontSize;

	@DatabaseField(columnName = "lineSpacing")
	private float lineSpacing;

	@DatabaseField(columnName = "marginLeft")
	private int marginLeft;

	@DatabaseField(columnName = "marginTop")
	private int marginTop;

	@DatabaseField(columnName = "marginRight")
	private int marginRight;

	@DatabaseField(columnName = "marginBottom")
	private int marginBottom;

	/**
	 * 段首缩进
	 */
	@DatabaseField(columnName = "indentEnabled")
	private boolean indentEnabled;

	/**
	 * 背景主题编号
	 */
	@DatabaseField(columnName = "backgroundId")
	private String backgroundId;

	@DatabaseField(columnName = "nightMode")
	private boolean nightMode;

	/**
	 * 无操作多少分钟后允许熄屏
	 */
	@DatabaseField(columnName = "screenOffMinutes")
	private int screenOffMinutes;

	/**
	 * 1 为音量键翻页
	 */
	@DatabaseField(columnName = "volumeKeyMode")
	private int volumeKeyMode;

	/**
	 * 默认设置：样式1，字号54、行距10.6（排版的基准值），边距40，段首缩进，2分钟熄屏，音量键不翻页
	 */
	public static ReadStyle createDefault() {
		ReadStyle readStyle = new ReadStyle();
		readStyle.setId(1);
		readStyle.styleId = 1;
		readStyle.fontSize = 54;
		readStyle.lineSpacing = 10.6f;
		readStyle.marginLeft = 40;
		readStyle.marginTop = 40;
		readStyle.marginRight = 40;
		readStyle.marginBottom = 40;
		readStyle.indentEnabled = true;
		readStyle.screenOffMinutes = 2;
		// backgroundId is left null, so getThemeKey falls back to styleId and yields "1";
		// nightMode stays false and volumeKeyMode stays 0.
		return readStyle;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStyleId() {
		return styleId;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public float getLineSpacing() {
		return lineSpacing;
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public int getMarginTop() {
		return marginTop;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	public boolean isIndentEnabled() {
		return indentEnabled;
	}

	public void setIndentEnabled(boolean indentEnabled) {
		this.indentEnabled = indentEnabled;
	}

	public String getBackgroundId() {
		return backgroundId;
	}

	public void setBackgroundId(String backgroundId) {
		this.backgroundId = backgroundId;
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
	}

	public int getScreenOffMinutes() {
		return screenOffMinutes;
	}

	public int getVolumeKeyMode() {
		return volumeKeyMode;
	}

	public void setVolumeKeyMode(int volumeKeyMode) {
		this.volumeKeyMode = volumeKeyMode;
	}

	/**
	 * 字号每次加减的像素
	 */
	public static final int FONT_SIZE_STEP = 3;

	/**
	 * 最大字号（像素）
	 */
	public static final int MAX_FONT_SIZE = 90;

	/**
	 * @return 当前是夜间模式（全局主题为夜间）
	 */
	public static boolean isNightMode() {
		// Calling equals on the NIGHT constant means a null current theme yields false.
		return theme.ThemeManager.NIGHT.equals(theme.ThemeManager.getInstance().getCurrentTheme());
	}

	/**
	 * @return 阅读背景编号：选过的背景，否则样式编号
	 */
	public String getThemeKey() {
		// For example, backgroundId "3" gives "3"; with backgroundId null and styleId 2 the result
		// is "2".
		return backgroundId != null ? backgroundId : String.valueOf(styleId);
	}

	public String getStyleName() {
		return getThemeKey();
	}

	/**
	 * @return 转成颜色用的数据，即背景编号
	 */
	public String getStyleData() {
		return getThemeKey();
	}

	/**
	 * @return 按背景编号得出的页面颜色
	 */
	public com.pelverix.model.ReadStyle getReaderStyle() {
		// Unknown keys fall back to the first theme inside ReadStyleConverter.toTheme.
		return ReadStyleConverter.toModel(getStyleData());
	}
}
