/*
 * Picks shelf and page colours from the stored skin and the current theme. The skin values are
 * read from the "skin" preferences on every call, with defaults (index 0, no new-year skin) while
 * the application context is missing. The background and text colours put fixed night colours over
 * the skin-based secondary and primary colours.
 */
package com.pelverix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.core.sdk.core.BaseApplication;

/**
 * 书架的皮肤与颜色：皮肤的设置存在本地（skin_index 大于0为木纹皮肤，new_year 为新年皮肤）
 */
public class ColorUtils {

    /**
     * Null before the application context is set; callers then use their defaults.
     */
    private static SharedPreferences prefs() {
        Context c = BaseApplication.getAppContext();
        return c == null ? null : c.getSharedPreferences("skin", Context.MODE_PRIVATE);
    }

    /**
     * @return 木纹皮肤的级别，0 为不用
     */
    public static int getSkinIndex() {
        SharedPreferences p = prefs();
        return p == null ? 0 : p.getInt("skin_index", 0);
    }

    public static boolean isNewYearSkin() {
        SharedPreferences p = prefs();
        return p != null && p.getBoolean("new_year", false);
    }

    /**
     * 顶栏标题在背景图上的颜色
     */
    public static int getTitleColor() {
        return Color.WHITE;
    }

    /**
     * 顶栏不透明时文字与图标的颜色
     */
    public static int getPrimaryColor() {
        // Any positive index picks the wood-skin colour; the level itself does not change it.
        return getSkinIndex() > 0 ? Color.parseColor("#5c3d1e") : Color.parseColor("#333333");
    }

    /**
     * 顶栏不透明时的底色
     */
    public static int getSecondaryColor() {
        return getSkinIndex() > 0 ? Color.parseColor("#e8d5b5") : Color.WHITE;
    }

    private static boolean isNight() {
        return theme.ThemeManager.NIGHT.equals(theme.ThemeManager.getInstance().getCurrentTheme());
    }

    /**
     * 界面的底色（夜间为深色），网页照它配色
     */
    public static int getBackgroundColor() {
        // For example: night gives #1c232c, day with skin_index 2 gives #e8d5b5, and day with no
        // skin gives white.
        return isNight() ? Color.parseColor("#1c232c") : getSecondaryColor();
    }

    /**
     * 界面的文字颜色（夜间为浅灰），网页照它配色
     */
    public static int getTextColor() {
        return isNight() ? Color.parseColor("#8a9099") : getPrimaryColor();
    }
}
