/*
 * Opens the screen for an ad or landing target based on its land type. The supported targets are a
 * web page, reading a book by id, today's reading page, and the free-limit list. A null land, an
 * unknown type, or a web or book target without param1 opens nothing. Every entry of
 * getTempIntentData is added as a string extra before the activity starts.
 */
package com.pelverix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.FreeLimitActivity;
import com.pelverix.activity.TodayReadingActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.model.LandInfo;

import java.util.Map;

/**
 * 打开落地页：按落地类型打开对应的界面，带上落地页的Intent数据
 */
public class AdvertNavigator {

    /** 网页，param1为地址 */
    public static final int LAND_WEB = 1;

    /** 阅读一本书，param1为书的id */
    public static final int LAND_BOOK = 2;

    /** 今日必读页（书架的今日必读，param1为推荐的标题） */
    public static final int LAND_TODAY = 28;

    /** 今日免费（书架书封推荐位没有推荐时）：限时免费的书单 */
    public static final int LAND_FREE_TODAY = 29;

    public static void navigate(Context context, LandInfo land) {
        if (land == null) {
            return;
        }
        Intent intent = null;
        if (land.getLandType() == LAND_WEB && land.getParam1() != null) {
            // The last argument is true when the context is not an Activity, which matches the
            // new-task flag the other branches add.
            intent = WebViewActivity.createIntent(context, null, land.getParam1(), !(context instanceof Activity));
        } else if (land.getLandType() == LAND_BOOK && land.getParam1() != null) {
            intent = BookReadingActivityNew.createOpenBookByIdIntent(context, land.getParam1());
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
            // that is not an Activity, such as the application context.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else if (land.getLandType() == LAND_TODAY || land.getLandType() == LAND_FREE_TODAY) {
            // Both page types get a plain intent; only the target class differs.
            intent = new Intent(context, land.getLandType() == LAND_TODAY ? TodayReadingActivity.class : FreeLimitActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        if (intent == null) {
            return;
        }
        Map<String, String> data = land.getTempIntentData();
        if (data != null) {
            for (Map.Entry<String, String> e : data.entrySet()) {
                // These extras are added after the intent is built, so a key already set by
                // createIntent is overwritten by the landing data.
                intent.putExtra(e.getKey(), e.getValue());
            }
        }
        context.startActivity(intent);
    }
}
