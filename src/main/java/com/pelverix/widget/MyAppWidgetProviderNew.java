/*
 * Holds a static helper for the reading screen. handleLaunchIntent logs an open event with the
 * book id, but only when the widget flag extra on the launch intent is true.
 */
package com.pelverix.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;

import com.pelverix.util.AppUtils;

/**
 * 桌面小部件：点小部件打开书时，阅读界面记下这次打开
 */
public class MyAppWidgetProviderNew extends AppWidgetProvider {

    /**
     * 打开阅读界面的 intent 上带的标记：从小部件打开
     */
    public static final String EXTRA_FROM_WIDGET = "from_app_widget";

    /**
     * 从小部件打开时记一次统计
     */
    public static void handleLaunchIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_FROM_WIDGET, false)) {
            AppUtils.onEvent("Widget_Open_Book", intent.getStringExtra("book_id"));
        }
    }
}
