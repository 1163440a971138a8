/*
 * Loads one splash ad from the ad SDK and puts its view into the caller's container. show2 sizes
 * the image slot from the screen and requests the ad with a 3000 ms timeout. On success it
 * installs the view and an interaction listener. Errors and timeouts are reported as failures, the
 * first show after a request as loaded, and a skip or the end of the countdown as closed.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import com.ads.mediation.AdPlatform;

import screen.ScreenMetrics;
import screen.ScreenUtils;
import common.ToastUtil;
import common.AdSdkInitializer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 穿山甲开屏广告
 */
public class SplashAdProvider extends BaseAdvert {
    private final String tag = SplashAdProvider.class.getSimpleName();
    /**
     * 1 while the first show of the current request is still unreported, 0 afterwards, so
     * onAdLoaded fires at most once per show2 call.
     */
    private final AtomicInteger showPending = new AtomicInteger(0);

    private String appId;
    private String codeId;
    private ViewGroup container;
    /**
     * Context from getAppContext, used for screen metrics, the ad loader and toasts.
     */
    private Context context;

    SplashAdProvider(Activity activity, String appId, String codeId, ViewGroup container) {
        this.context = getAppContext(activity);
        this.appId = appId;
        this.codeId = codeId;
        this.container = container;
    }

    @Override
    public void show2() {
        ScreenMetrics metrics = ScreenUtils.getScreenSize(context);
        int width = metrics.getWidth();
        // Accepted height is the screen height minus 100 dp converted by dp2px; e.g. if dp2px
        // returns 300 on a 1920 px tall screen, the height is 1620.
        int height = metrics.getHeight() - ScreenUtils.dp2px(context, 100f);
        Log.e(tag, "load(),accept_width=" + width + ",accept_height=" + height);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)                  //广告id
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height)
                .build();

        TTAdManager mTTAdManager = AdSdkInitializer.getInstance().getAdManager();
        // The shared manager is given this provider's app id before the loader is created from it.
        mTTAdManager.setAppId(appId);
        TTAdNative mTTAdNative = mTTAdManager.createAdNative(context);
        // Set before loading so that the first onAdShow of this request reports the ad as loaded.
        showPending.set(1);//标记开始广告处理
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {

            /**
             * 请求广告出错
             */
            @MainThread
            @Override
            public void onError(int code, String message) {
                Log.e(tag, "" + code + "=>" + message);
                listeners.onAdFailed("code=" + code + ",msg=" + message);
            }

            /**
             * 请求广告超时
             */
            @MainThread
            @Override
            public void onTimeout() {
                Log.e(tag, "广告加载超时");
                listeners.onAdFailed("广告加载超时");
            }

            /**
             * 请求广告成功
             */
            @MainThread
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.e(tag, "开屏广告请求成功");
                // A null ad ends handling with no callback: listeners get neither a load nor a
                // failure.
                if (ad == null) {
                    return;
                }
                View adView = ad.getSplashView();
                // Clearing the container first leaves the splash view as its only child.
                container.removeAllViews();
                container.addView(adView);
                /**关闭SDK自带的倒计时*/
                ad.setNotAllowSdkCountdown();

                /**设置广告的互动监听回调*/
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    /**
                     * 广告点击
                     */
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.e(tag, "onAdClicked");
                        showToast("开屏广告点击");
                        // The splash ad object itself is passed as the click payload.
                        listeners.onAdClicked(ad);
                    }

                    /**
                     * 广告展示
                     */
                    @Override
                    public void onAdShow(View view, int type) {
                        Log.e(tag, "");
                        showToast("开屏广告展示");
                        // Later shows of the same ad find 0 here and report nothing.
                        if (showPending.get() == 1) {
                            listeners.onAdLoaded(AdListResult.create().setData(ad));
                        }
                        showPending.set(0);
                    }

                    /**
                     * 点击了跳过
                     */
                    @Override
                    public void onAdSkip() {
                        Log.e(tag, "");
                        showToast("开屏广告跳过");
                        // Skipping and the countdown ending both send the same close callback.
                        listeners.onAdClosed();
                    }

                    /**
                     * 广告倒计时结束
                     */
                    @Override
                    public void onAdTimeOver() {
                        Log.e(tag, "onAdTimeOver");
                        showToast("开屏广告倒计时结束");
                        listeners.onAdClosed();
                    }
                });
            }
        }, 3000);     //超时时间，毫秒
    }


    @Override
    public AdPlatform getPlatform() {
        return AdPlatform.tt;
    }


    /**
     * Each interaction also shows a short message through ToastUtil.
     */
    private void showToast(String msg) {
        ToastUtil.show(context, msg);
    }
}
