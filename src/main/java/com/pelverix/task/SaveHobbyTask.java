/*
 * Saves the chosen hobby ID locally and marks the choice as made, tagged with its source, "launch"
 * or "setting". It then posts the choice to /user/hobby together with the device ID and user ID.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;

import java.util.HashMap;
import java.util.Map;

import services.ServerApi;

/**
 * 保存阅读偏好（1男生 2女生）：先记在本机（已选过偏好），再告诉服务器
 */
public class SaveHobbyTask extends BaseRoboAsyncTask<Object> {

    private final int hobbyId;

    /**
     * Volatile because the caller sets it on its own thread before run reads it on the worker.
     */
    private volatile boolean fromLaunch = false;

    public SaveHobbyTask(Context context, int hobbyId) {
        super(context);
        this.hobbyId = hobbyId;
    }

    /**
     * @param fromLaunch 是在启动（引导或登录之后）时选的
     */
    public void setFromLaunch(boolean fromLaunch) {
        this.fromLaunch = fromLaunch;
    }

    /**
     * @return 服务器已收下为 Boolean.TRUE
     */
    @Override
    protected Object run() throws Exception {
        // The local writes come first, so the choice stays recorded even if the post throws.
        AccountUtils.saveHobbyId(hobbyId);
        AccountUtils.setHobbyChosen(true, fromLaunch ? "launch" : "setting");
        User user = AccountUtils.getUser();
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("deviceId", SettingService.getAppDeviceId());
        // Without a saved user, userId is sent as null.
        body.put("userId", user == null ? null : user.getUserID());
        body.put("hobbyId", hobbyId);
        body.put("fromLaunch", fromLaunch);
        ServerApi.post("/user/hobby", body);
        return Boolean.TRUE;
    }
}
