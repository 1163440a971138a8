package com.ads.mediation.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ads.mediation.AdMeta;
import com.ads.mediation.AdPlatform;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import common.AdSdkInitializer;
import screen.ScreenMetrics;
import screen.ScreenUtils;

/**
 * tt reward video configured by a parameter map. Each show2 loads one video and plays it at once.
 * The parameters, plus the "uuid" of the restored state, travel with the request as its media
 * extra, and "userID" as its user id, for the reward to be matched on the server. Listeners that
 * are AdDetailListeners also get: onResult(loaded, error code, error message) when the load ends,
 * onShow when the video is up, onFinish(reward verified, reward amount, reward name) when the
 * video has been watched, and onClose with the base onAdClosed.
 */
public class MapConfiguredAdvert extends BaseAdvert {

    private final String tag = MapConfiguredAdvert.class.getSimpleName();

    private final WeakReference<Activity> activityRef;
    private final String appId;
    private final String adId;
    private final Map<String, Object> params;

    MapConfiguredAdvert(Activity activity, String appId, String adId, Map<String, Object> params) {
        this.activityRef = new WeakReference<>(activity);
        this.appId = appId;
        this.adId = adId;
        this.params = params;
    }

    @Override
    public void show2() {
        final Activity activity = activityRef.get();
        if (activity == null) {
            listeners.onAdFailed("activity is gone");
            return;
        }
        Bundle state = getBundle();
        Map<String, Object> extra = new HashMap<>();
        if (params != null) {
            extra.putAll(params);
        }
        extra.put("uuid", state != null ? state.getString("uuid") : null);

        Context context = getAppContext(activity);
        ScreenMetrics metrics = ScreenUtils.getScreenSize(context);
        AdSlot.Builder builder = new AdSlot.Builder()
                .setCodeId(adId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(metrics.getWidth(), metrics.getHeight())
                .setMediaExtra(new JSONObject(extra).toString());
        Object userId = extra.get("userID");
        if (userId != null) {
            builder.setUserID(String.valueOf(userId));
        }

        TTAdManager adManager = AdSdkInitializer.getInstance().getAdManager();
        adManager.setAppId(appId);
        Log.e(tag, "load(),appId=" + appId + ",adId=" + adId + ",extra=" + extra);
        adManager.createAdNative(context).loadRewardVideoAd(builder.build(), new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(tag, "onError(),code=" + code + ",msg=" + message);
                listeners.onResult(false, code, message);
                listeners.onAdFailed(AdErrorFormatter.format(code, message));
            }

            @Override
            public void onRewardVideoAdLoad(final TTRewardVideoAd ad) {
                listeners.onResult(true, 0, null);
                listeners.onAdLoaded(AdListResult.create().setData(ad));
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        listeners.onShow();
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        listeners.onAdClicked(ad);
                    }

                    @Override
                    public void onAdClose() {
                        listeners.onClose();
                        listeners.onAdClosed();
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.e(tag, "onVideoComplete()");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        listeners.onFinish(rewardVerify, rewardAmount, rewardName);
                    }
                });
                ad.showRewardVideoAd(activity);
            }
        });
    }

    @Override
    public AdPlatform getPlatform() {
        return AdPlatform.tt;
    }

    @Override
    public AdMeta getMeta() {
        AdMeta meta = new AdMeta();
        meta.setKey(appId);
        meta.setValue(adId);
        return meta;
    }
}
