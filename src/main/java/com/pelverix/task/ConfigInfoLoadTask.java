/*
 * Requests one named section of server configuration from /config, sending the channel, device id,
 * app type and version, and merges the returned keys into the saved UploadConfig. run turns a
 * missing or non-object reply into an empty object, hands it to apply, and returns it. The public
 * constructor asks for the "app" section; subclasses can pass another name and override apply.
 */
package com.pelverix.task;

import common.GsonUtil;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.UploadConfig;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import services.ServerApi;

/**
 * 加载服务器配置的一节（/config，按名称），并记到 AccountUtils 的配置（UploadConfig）中：
 * 只换下发的项，其余保持。本类取 "app" 一节（开屏秒数、回前台显示开屏的间隔等）。
 */
public class ConfigInfoLoadTask extends BaseRoboAsyncTask<Object> {

    private final String configName;

    public ConfigInfoLoadTask(Context context) {
        this(context, "app");
    }

    protected ConfigInfoLoadTask(Context context, String configName) {
        super(context);
        this.configName = configName;
    }

    /**
     * @return 下发的这一节
     */
    @Override
    protected Object run() throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("name", configName);
        body.put("channel", SupperApplication.getChannelId());
        body.put("deviceId", SettingService.getAppDeviceId());
        body.put("appType", SettingService.getAppType());
        body.put("version", SettingService.getVersionName());
        JsonElement data = ServerApi.post("/config", body);
        // A missing reply becomes an empty object; mergeIntoUploadConfig then returns early and
        // the saved config is kept.
        JsonObject section = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        apply(section);
        return section;
    }

    /**
     * 记下下发的一节：默认并入 UploadConfig
     */
    protected void apply(JsonObject section) throws Exception {
        mergeIntoUploadConfig(section);
    }

    /**
     * 把下发的项并入保存的 UploadConfig（同名项替换，其余不变）
     */
    protected static void mergeIntoUploadConfig(JsonObject section) {
        if (section.size() == 0) {
            return;
        }
        // Read, merge and save run under the AccountUtils class lock, so two merges made through
        // this method cannot interleave and drop each other's keys.
        synchronized (AccountUtils.class) {
            // The saved config becomes a JSON tree and each sent key overwrites its entry. For
            // example, saved {a:1,b:2} with section {b:3,c:4} gives {a:1,b:3,c:4}. When converting
            // back, Gson drops keys that UploadConfig has no field for.
            JsonObject current = GsonUtil.getGson().toJsonTree(AccountUtils.getUploadConfig()).getAsJsonObject();
            for (Entry<String, JsonElement> e : section.entrySet()) {
                current.add(e.getKey(), e.getValue());
            }
            AccountUtils.saveUploadConfig(GsonUtil.getGson().fromJson(current, UploadConfig.class));
        }
        Logger.i("ConfigInfoLoadTask", "config merged: " + section);
    }
}
