/*
 * Fetches the "limitFree" config section, a JSON object mapping book id to end time in
 * milliseconds, into a static map. isLimitFree and getLimitFreeEndTime read that map. The result
 * is the number of stored entries.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import services.ServerApi;

/**
 * 限时免费的书：从服务器配置（/config 的 "limitFree" 一节：书id → 截止时间毫秒）取来记下
 */
public class LimitFreeTask extends BaseRoboAsyncTask<Object> {

    private static final Map<String, Long> endTimes = new ConcurrentHashMap<String, Long>();

    public LimitFreeTask(Context context) {
        super(context);
    }

    /**
     * @return 这本书正在限时免费
     */
    public static boolean isLimitFree(String bookId) {
        // A book is free only while its end time lies ahead. With end 1000, it is free at now 999
        // but not at now 1000. Unknown or null ids give 0 and are never free.
        return getLimitFreeEndTime(bookId) > System.currentTimeMillis();
    }

    /**
     * @return 限时免费的截止时间（毫秒），不免费时为 0
     */
    public static long getLimitFreeEndTime(String bookId) {
        Long end = bookId == null ? null : endTimes.get(bookId);
        return end == null ? 0L : end;
    }

    @Override
    protected Object run() throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("name", "limitFree");
        JsonElement data = ServerApi.post("/config", body);
        if (data != null && data.isJsonObject()) {
            JsonObject map = data.getAsJsonObject();
            // The map is cleared only when the response is a JSON object; any other response keeps
            // the previous entries. Between clear and refill, readers may briefly see no entries.
            endTimes.clear();
            for (String id : map.keySet()) {
                endTimes.put(id, map.get(id).getAsLong());
            }
        }
        return endTimes.size();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
