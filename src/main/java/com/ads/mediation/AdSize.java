/*
 * Holds an ad's width and height as read-only ints, which are zero by default.
 */
package com.ads.mediation;

/**
 * 定义广告尺寸
 */
public class AdSize {

    private int width;  // 宽
    private int height;  // 高


    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
