/*
 * Requests the "reader_banner" ad slot from /banner/list and fills advertList with the items of
 * the first returned slot. The task result is null; callers read the items through getAdvertList.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BannerItem2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.GsonUtil;
import services.ServerApi;

/**
 * 阅读界面底部的运营广告（服务器广告位 "reader_banner"）
 */
public class LoadAdvertSelfTask extends BaseRoboAsyncTask<Void> {

    private final List<BannerItem2> advertList = new ArrayList<BannerItem2>();

    public LoadAdvertSelfTask(Context context) {
        super(context);
    }

    @Override
    protected Void run() throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("keys", Collections.singletonList("reader_banner"));
        JsonElement data = ServerApi.post("/banner/list", body);
        // Cleared only after the request returns. A request that throws leaves earlier items in
        // place, while any response replaces them.
        advertList.clear();
        if (data != null && data.isJsonArray() && data.getAsJsonArray().size() > 0) {
            // Only the first inner array, the slot for the single requested key, is parsed; an
            // empty or non-array response leaves the list empty.
            List<BannerItem2> items = GsonUtil.getGson().fromJson(data.getAsJsonArray().get(0),
                    new TypeToken<List<BannerItem2>>() {
                    }.getType());
            if (items != null) {
                advertList.addAll(items);
            }
        }
        return null;
    }

    /**
     * @return 取到的广告，没有或出错时为空
     */
    public List<BannerItem2> getAdvertList() {
        // Returns the field itself, the same list run clears and refills.
        return advertList;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
