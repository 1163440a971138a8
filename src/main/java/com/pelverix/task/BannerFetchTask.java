/*
 * Posts the given slot names as keys to /banner/list and parses the reply as a list of lists of
 * BannerItem2. The parsed list is returned and also stored for both getters.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BannerItem2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.GsonUtil;
import services.ServerApi;

/**
 * 运营广告位（服务器 /banner/list）：按所给的位置名各取一组
 */
public class BannerFetchTask extends BaseRoboAsyncTask<Object> {

    private final List<String> keys;

    private volatile List<List<BannerItem2>> resultLists;

    public BannerFetchTask(Context context, List<String> keys) {
        super(context);
        this.keys = keys;
    }

    @Override
    protected Object run() throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("keys", keys);
        JsonElement data = ServerApi.post("/banner/list", body);
        List<List<BannerItem2>> lists = new ArrayList<List<BannerItem2>>();
        // A null or non-array reply yields an empty list, so after a run the getters return a
        // list, never null.
        if (data != null && data.isJsonArray()) {
            List<List<BannerItem2>> l = GsonUtil.getGson().fromJson(data, new TypeToken<List<List<BannerItem2>>>() {
            }.getType());
            if (l != null) {
                lists.addAll(l);
            }
        }
        // The field is volatile, so a getter on another thread sees the finished list.
        resultLists = lists;
        return lists;
    }

    /**
     * @return 每个位置一组广告，与所给位置名同序；未取到时为null
     */
    public List<List<BannerItem2>> getResultLists() {
        return resultLists;
    }

    /**
     * @return 取完后的各组广告（同 getResultLists）；还在取时为null
     */
    public List<List<BannerItem2>> getBanners() {
        return resultLists;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
