/*
 * Requests the "reader_menu" ad slot from /banner/list and parses the first item of the first slot
 * as a SecondaryTitle. That item is both the result and what getAdvert returns.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.SecondaryTitle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import common.GsonUtil;
import services.ServerApi;

/**
 * 阅读菜单顶部的推广图（服务器广告位 "reader_menu" 的第一项），没有时为 null
 */
public class LoadAdvertContentTask extends BaseRoboAsyncTask<SecondaryTitle> {

    private SecondaryTitle advert;

    public LoadAdvertContentTask(Context context) {
        super(context);
    }

    @Override
    protected SecondaryTitle run() throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("keys", Collections.singletonList("reader_menu"));
        JsonElement data = ServerApi.post("/banner/list", body);
        // The response is an array holding one inner array per requested key; both levels must be
        // non-empty arrays or nothing is parsed.
        if (data != null && data.isJsonArray() && data.getAsJsonArray().size() > 0) {
            JsonElement slot = data.getAsJsonArray().get(0);
            if (slot.isJsonArray() && ((JsonArray) slot).size() > 0) {
                advert = GsonUtil.getGson().fromJson(((JsonArray) slot).get(0), SecondaryTitle.class);
            }
        }
        // advert is assigned only when an item is found, so a fresh task returns null when the
        // slot is empty.
        return advert;
    }

    /**
     * @return 取到的推广图，没有或出错时为 null
     */
    public SecondaryTitle getAdvert() {
        return advert;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
