/*
 * Creates no views itself: returning null from onCreateView lets the inflater build each view its
 * usual way.
 */
package com.pelverix.widget.jf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 应用的布局工厂：返回null时由系统按默认方式创建视图
 */
public class LayoutFactory implements LayoutInflater.Factory {

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return null;
    }
}
