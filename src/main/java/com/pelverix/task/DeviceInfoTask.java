/*
 * Posts this device's ids, hardware and system details, screen size, language, app type, version,
 * channel, hobby id and current user id to /device/info. The task is bound to the application
 * instance rather than to a screen. run returns true once the post returns without throwing, and
 * isOpened answers false. getAdvertTipText returns a fixed label that the task itself does not
 * use.
 */
package com.pelverix.task;

import android.os.Build;
import android.util.DisplayMetrics;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.DeviceIdUtil;

import java.util.HashMap;
import java.util.Map;

import services.ServerApi;

/**
 * 启动时上报本机信息：设备id与键、机型、系统、屏幕、应用版本与渠道、偏好
 */
public class DeviceInfoTask extends BaseRoboAsyncTask<Object> {

    public DeviceInfoTask() {
        super(SupperApplication.getInstance());
    }

    /**
     * @return 服务器已收下为true
     */
    @Override
    protected Object run() throws Exception {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        User user = AccountUtils.getUser();
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("deviceId", SettingService.getAppDeviceId());
        body.put("deviceKey", SettingService.getDeviceKey());
        body.put("deviceType", SettingService.getDeviceType());
        body.put("ids", DeviceIdUtil.getDeviceIds());
        body.put("brand", Build.BRAND);
        body.put("model", Build.MODEL);
        body.put("os", Build.VERSION.RELEASE);
        body.put("sdk", Build.VERSION.SDK_INT);
        // The screen is sent as width x height in pixels, for example "1080x2340".
        body.put("screen", dm.widthPixels + "x" + dm.heightPixels);
        body.put("language", SettingService.getLanguage());
        body.put("appType", SettingService.getAppType());
        body.put("version", SettingService.getVersionName());
        body.put("channel", SupperApplication.getChannelId());
        body.put("hobbyId", AccountUtils.getBookClassId());
        // With no user, the userId key is still sent, with the value null.
        body.put("userId", user == null ? null : user.getUserID());
        // The reply content is not read; only whether the call returns matters.
        ServerApi.post("/device/info", body);
        return Boolean.TRUE;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    /**
     * @return 广告下方的说明文字
     */
    public static String getAdvertTipText() {
        return "广告";
    }
}
