/*
 * Serializable wrapper for a single int focus position, with a getter and no setter.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 首页焦点图设置
 */
public class FocusInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int focusPosition;

    public int getFocusPosition() {
        return focusPosition;
    }
}
