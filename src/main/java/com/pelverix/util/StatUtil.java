/*
 * Copies the caller's params into a new map, adds the name and sends it through
 * AppUtils.recordEvent, which drops the event when the context is null.
 */
package com.pelverix.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 带名称的统计事件
 */
public class StatUtil {

    /**
     * @param name    事件的名称，记为参数 "name"
     * @param eventId 事件
     */
    public static void recordEvent(Context context, String name, String eventId, Map<String, String> params) {
        Map<String, String> map = new HashMap<String, String>();
        if (params != null) {
            map.putAll(params);
        }
        // Put after putAll, so the name replaces any "name" key in params; the caller's map is not
        // changed.
        map.put("name", name);
        AppUtils.recordEvent(context, eventId, map);
    }
}
