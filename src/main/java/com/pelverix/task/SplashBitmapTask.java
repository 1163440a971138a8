/*
 * Picks the splash image to show. It takes the saved splash list from LoadScreenInfoListTask,
 * loading it first when none is saved, and walks the list in order. The first config that is
 * showing at the current time and whose image file decodes wins, and that config is kept for
 * getSplashConfig. The task runs on the application instance as its context.
 */
package com.pelverix.task;

import common.BitmapUtil;
import common.DateUtil2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.core.sdk.core.Logger;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.SplashConfig;

import java.io.File;
import java.util.List;

/**
 * 取开屏图片：从存下的开屏列表（没有时先向服务器取）中选第一个在显示时段内的，读出它的图片。
 * 结果是 Bitmap（没有可显示的开屏时为 null），getSplashConfig() 是它的配置。
 */
public class SplashBitmapTask extends BaseRoboAsyncTask<Object> {

    private volatile SplashConfig splashConfig = null;

    public SplashBitmapTask() {
        super(SupperApplication.getInstance());
    }

    @Override
    protected Object run() throws Exception {
        Context context = getContext();
        List<SplashConfig> list = LoadScreenInfoListTask.getSavedList(context);
        if (list == null) {
            list = LoadScreenInfoListTask.load(context);
        }
        // The current time is passed to isShowingAt as a "yyyy-MM-dd HH:mm:ss" string.
        String now = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        for (SplashConfig config : list) {
            if (!config.isShowingAt(now)) {
                continue;
            }
            File image = LoadScreenInfoListTask.getImageFile(context, config);
            // The image is decoded with the screen's width and height in pixels. A config whose
            // file yields no bitmap is skipped, and the next one is tried.
            Bitmap bitmap = BitmapUtil.getBitmap(image.getAbsolutePath(), dm.widthPixels, dm.heightPixels);
            if (bitmap != null) {
                splashConfig = config;
                return bitmap;
            }
        }
        return null;
    }

    /**
     * @return 取到的图片的开屏配置；没有图片时为 null
     */
    public SplashConfig getSplashConfig() {
        return splashConfig;
    }

    @Override
    protected void onSuccess(Object bitmap) {
        // Any exception from the base handling is only logged, so it does not leave onSuccess.
        try {
            super.onSuccess(bitmap);
        } catch (Exception e) {
            Logger.e(tag, "onSuccess", e);
        }
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
