/*
 * Loads the video-unlock config from PayService and saves it through AccountUtils before returning
 * it.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ChapterUnlockConfig;
import com.pelverix.util.AccountUtils;

import services.PayService;

/**
 * 从服务器重取看视频解锁章节的配置（余下的次数、上次观看的时间）并记下
 */
public class ResetVideoTask extends BaseRoboAsyncTask<Object> {

    public ResetVideoTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        ChapterUnlockConfig config = new PayService().loadUnlockConfig();
        // The config is saved before run returns, so the stored copy is already current when the
        // result reaches the success handling.
        AccountUtils.saveChapterUnlockConfig(config);
        return config;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
