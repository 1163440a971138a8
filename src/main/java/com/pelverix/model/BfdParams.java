/*
 * Builds the common parameters for statistics events from the settings service and the logged-in
 * account.
 */
package com.pelverix.model;

import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计事件的公共参数
 */
public class BfdParams {

    /**
     * @return 新的参数表：设备id、应用版本、用户id（未登录时为空）
     */
    public static Map<String, String> getBfdDefaultParamMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("device_id", SettingService.getAppDeviceId());
        map.put("app_version", SettingService.getAppVersion());
        User user = AccountUtils.getUser();
        // A logged-out user gets an empty string rather than a missing entry, so the map always
        // holds all three keys.
        map.put("user_id", user != null ? user.getUserID() : "");
        return map;
    }
}
