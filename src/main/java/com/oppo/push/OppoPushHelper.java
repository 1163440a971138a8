/*
 * Registers the app with PushManager, sets the push time and reports whether the device supports
 * push. Registration passes an anonymous PushCallback whose methods mostly log whether the SDK's
 * result code means success. A successful registration caches the register ID in
 * SupperApplication.cachedValue. When that ID is non-empty, it also uploads the device token on a
 * new thread, saving the device ID once the upload succeeds.
 */
package com.oppo.push;

import common.StringUtil;

import android.content.Context;

import api.DeviceTokenUploader;

import com.coloros.mcssdk.PushManager;
import com.core.sdk.core.Logger;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AppConfig;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;

import java.util.Arrays;
import java.util.List;

import callback.PushCallback;

import message.SubscribeResult;

/**
 * Oppo推送帮助类
 */
public class OppoPushHelper {

    private static final String TAG=OppoPushHelper.class.getName();

    /**
     * 注册推送
     * */
    public void registerOppoPush(Context context,String appKey,String appSecret){
        // Any exception from the support check or the register call is only printed, so callers
        // get no sign that registration failed.
        try {
            // Without push support the callback is never handed to the SDK, so no register ID is
            // cached or uploaded.
            if (PushManager.isSupportPush(context)) {
                PushManager.getInstance().register(context, appKey, appSecret, new PushCallback() {

                    @Override
                    public void onUnRegister(int i) {
                        // Code 0 counts as success and any other value as failure; the other
                        // logging callbacks use the same rule.
                        String str = i == 0 ? "成功" : "失败";
                        Logger.e(TAG,"注销" + str);
                    }

                    @Override
                    public void onUnsetTags(int i, List<SubscribeResult> list) {
                        String str = i == 0 ? "成功" : "失败";
                        Logger.e(TAG,"取消标签" + str);
                    }

                    // User-account, push-time, tag-query and notification-status results are
                    // ignored by empty overrides.
                    @Override
                    public void onUnsetUserAccounts(int i, List<SubscribeResult> list) {

                    }

                    @Override
                    public void onUnsetAliases(int i, List<SubscribeResult> list) {
                        String str = i == 0 ? "成功" : "失败";
                        Logger.e(TAG,"取消别名" + str);
                    }

                    @Override
                    public void onSetTags(int i, List<SubscribeResult> list) {
                        String str = i == 0 ? "成功" : "失败";
                        Logger.e(TAG, "设置标签" + str);
                    }

                    @Override
                    public void onSetUserAccounts(int i, List<SubscribeResult> list) {

                    }

                    @Override
                    public void onSetAliases(int i, List<SubscribeResult> list) {
                        String str = i == 0 ? "成功" : "失败";
                        Logger.e(TAG,"设置别名" + str);
                    }

                    @Override
                    public void onSetPushTime(int i, String s) {

                    }


                    @Override
                    public void onRegister(int i, String registerID) {
                        // Only code 0 caches the ID; on any other code the second argument is
                        // logged as the error message and the cached value stays as it was.
                        if (i == 0) {
                            Logger.e(TAG,"注册成功,registerId = " + registerID);
                            // Cached before the emptiness check, so an empty ID still overwrites
                            // any earlier value but skips the upload.
                            SupperApplication.cachedValue = registerID;
                            //上传deviceToken
                            if (StringUtil.isNotEmpty(registerID)) {
                                startUploadDeviceToken();
                            }
                        } else {
                            Logger.e(TAG, "注册失败，code = " + i + "\tmsg = " + registerID);
                        }
                    }

                    @Override
                    public void onGetAliases(int i, List<SubscribeResult> list) {
                        String str = i == 0 ? "成功" : "失败";
                        Logger.e(TAG,"获取别名" + str);
                    }


                    @Override
                    public void onGetUserAccounts(int i, List<SubscribeResult> list) {

                    }

                    @Override
                    public void onGetTags(int i, List<SubscribeResult> list) {

                    }

                    @Override
                    public void onGetPushStatus(final int code, int status) {
                        // Logs only when both the call code and the status are 0; every other
                        // combination is silent.
                        if (code == 0 && status == 0) {
                            Logger.e(TAG,"push状态正常");
                        }
                    }

                    @Override
                    public void onGetNotificationStatus(final int code, final int status) {

                    }
                 });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a fresh thread, so the upload runs off the thread that delivered the
     * callback, and repeated registrations can start several uploads.
     */
    private static void startUploadDeviceToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The upload sends the book class ID as the device type together with the
                    // current push-enabled flag.
                    int deviceType = AccountUtils.getBookClassId();
                    boolean isOpen = AccountUtils.isPushEnabled();
                    boolean uploadSuc = new DeviceTokenUploader().upload(deviceType, isOpen);
                    if (AppConfig.isDebugModel()) {
                        Logger.e(SettingService.class.getSimpleName(), "uploadSuc=" + uploadSuc);
                    }
                    // The device ID is saved as uploaded only on success, so a failed or thrown
                    // upload leaves the stored value unchanged.
                    if (uploadSuc) {
                        AccountUtils.saveUploadedDeviceId(SettingService.getAppDeviceId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(SettingService.class.getSimpleName(), "UpdateDeviceTimerTask:", e);
                }
            }
        }).start();
    }

    /***
     * 设置推送时间
     */
    public void setOppoPushTime(){
        // Arrays.asList gives a fixed-size list of the seven values 0 through 6, passed with 22,
        // 0, 8 and 0 to the SDK's push time setting.
        List<Integer> pushTimes = Arrays.asList(0, 1, 2, 3, 4, 5, 6);
        PushManager.getInstance().setPushTime(pushTimes,22, 0, 8, 0);
    }

    /***
     * 是否支持Oppo push
     * */
    public boolean isSupportOppoPush(Context context){
        return  PushManager.isSupportPush(context);
    }
}
