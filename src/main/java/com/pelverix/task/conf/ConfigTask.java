/*
 * Parses the "ads" section as AdPlan and saves its ad placements. It then merges an advDisabled
 * flag into the upload config.
 */
package com.pelverix.task.conf;

import common.GsonUtil;

import com.google.gson.JsonObject;
import com.pelverix.base.SupperApplication;
import com.pelverix.task.ConfigInfoLoadTask;
import com.pelverix.util.AccountUtils;

import ads.AdPlan;

/**
 * 广告配置（/config 的 "ads" 一节，AdPlan）：记下各广告位（AccountUtils.saveAdPlacements），
 * 广告总开关关着时在 UploadConfig 中记为关闭SDK广告
 */
public class ConfigTask extends ConfigInfoLoadTask {

    public ConfigTask() {
        super(SupperApplication.getInstance(), "ads");
    }

    @Override
    protected void apply(JsonObject section) throws Exception {
        AdPlan plan = GsonUtil.getGson().fromJson(section, AdPlan.class);
        AccountUtils.saveAdPlacements(plan.toAdvPosResult());
        JsonObject flag = new JsonObject();
        // advDisabled is the negation of isResult, so a plan with result false writes advDisabled
        // true.
        flag.addProperty("advDisabled", !plan.isResult());
        mergeIntoUploadConfig(flag);
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
