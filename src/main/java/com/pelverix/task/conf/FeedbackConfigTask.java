/*
 * Parses the "feedback" section as FeedbackConfig and stores it through ConfigManager.
 */
package com.pelverix.task.conf;

import common.GsonUtil;

import com.google.gson.JsonObject;
import com.pelverix.base.SupperApplication;
import com.pelverix.task.ConfigInfoLoadTask;

import config.ConfigManager;
import entity.FeedbackConfig;

/**
 * 网页地址的配置（/config 的 "feedback" 一节）：下发了才记下（ConfigManager），没下发时保留已有的
 */
public class FeedbackConfigTask extends ConfigInfoLoadTask {

    public FeedbackConfigTask() {
        super(SupperApplication.getInstance(), "feedback");
    }

    @Override
    protected void apply(JsonObject section) throws Exception {
        // An empty object returns early, so a section with no fields leaves the stored config
        // untouched.
        if (section.size() == 0) {
            return;
        }
        ConfigManager.saveFeedbackConfig(GsonUtil.getGson().fromJson(section, FeedbackConfig.class));
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
