/*
 * Treats an id as invalid when IdUtil rejects it, or when its trimmed text is "null" or "err" in
 * any letter case.
 */
package com.pelverix.task;

import com.pelverix.util.old.IdUtil;

/**
 * 设备id的检查
 */
public class DeviceIdValidator {

    /**
     * @return 空、全0、"unknown"、"null"、"err"（读取失败的标记）时为true
     */
    public static boolean isInvalid(String deviceId) {
        if (!IdUtil.isValid(deviceId)) {
            return true;
        }
        String s = deviceId.trim();
        return s.equalsIgnoreCase("null") || s.equalsIgnoreCase("err");
    }
}
