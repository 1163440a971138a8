package com.pelverix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelverix.activity.BookReadingActivityNew;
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

    public static void navigate(Context context, LandInfo land) {
        if (land == null) {
            return;
        }
        Intent intent = null;
        if (land.getLandType() == LAND_WEB && land.getParam1() != null) {
            intent = WebViewActivity.createIntent(context, null, land.getParam1(), !(context instanceof Activity));
        } else if (land.getLandType() == LAND_BOOK && land.getParam1() != null) {
            intent = BookReadingActivityNew.createOpenBookByIdIntent(context, land.getParam1());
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
                intent.putExtra(e.getKey(), e.getValue());
            }
        }
        context.startActivity(intent);
    }
}
