package com.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

public interface AdFactory {

    /**
     * 【创建】默认广告
     */
    AdHandle createAd(Activity activity, String adAppKey, String adPosId);

    /**
     * 初始化广告SDK。
     *
     * @param context  上下文
     * @param appKeys 广告平台的应用key
     */
    void init(Context context, String... appKeys);

    /**
     * 【创建】激励视频广告
     *
     * @param activity               Activity对象，通活动画面传递this
     * @param publisherId            appId
     * @param videoAdPlacementId     视频广告广告位id
     */
    AdHandle createRewardVideoAd(Activity activity, String publisherId, String videoAdPlacementId);

    /**
     * 创建视频广告
     *
     * @param activity           Activity对象，通活动画面传递this
     * @param publisherId        应用id
     * @param placementId        广告位id
     */
    AdHandle createVideoAd(Activity activity, String publisherId, String placementId);

    /**
     * 【创建】 插屏广告
     *
     * @param activity              Activity对象，通活动画面传递this
     * @param publisherId           应用id
     * @param intAdPlacementId      插屏广告位id
     */
    AdHandle createInterstitialAd(Activity activity, String publisherId, String intAdPlacementId);

    /**
     * 【创建】 开屏广告 / 启动广告
     *
     * @param activity              Activity对象，通活动画面传递this
     * @param publisherId           应用id
     * @param splAdPlacementId      开屏广告位id
     */
    AdHandle createSplashAd(Activity activity, String publisherId, String splAdPlacementId);

    /**
     * 【创建】 全屏广告
     *
     * @param activity              Activity对象，通活动画面传递this
     * @param publisherId           应用id
     * @param fullAdPlacementId     全屏广告位id
     */
    AdHandle createFullScreenAd(Activity activity, String publisherId, String fullAdPlacementId);

    /**
     * 【创建】 Draw广告
     *
     * @param activity              Activity对象，通活动画面传递this
     * @param publisherId           应用id
     * @param drawAdPlacementId     DRAW信息流广告广告位id
     */
    AdHandle createDrawAd(Activity activity, String publisherId, String drawAdPlacementId);

    /**
     * 【创建】 信息流广告
     */
    AdHandle createFeedAd(Activity activity, String publisherId, String feedAdPlacementId);

    /**
     * 【创建】信息内容广告
     */
    AdHandle createContentAd(Activity activity, String publisherId, String contentAdPlacementId);

    /**
     * 【创建】弹窗类的广告
     */
    AdHandle createPopupAd(Activity activity, String publisherId, String popAdPlacementId);

    /**
     * 【创建】嵌入式广告
     */
    AdHandle createEmbeddedAd(Activity activity, String publisherId, String embeddedAdPlacementId);

    AdHandle createBannerAd(Activity activity, String publisherId, String bannerAdPlacementId, ViewGroup viewGroup);

    /**
     * 【创建】录屏广告
     */
    AdHandle createRecordAd(Activity activity, String publisherId, String recordAdPlacementId);

    /**
     * 【创建】原生模板广告
     */
    AdHandle createNativeExpressAd(Activity activity, String publisherId, String nativeExpressAdPlacementId);

    AdHandle createCoverAd(Activity activity, String publisherId, String coverAdPlacementId);
    
    /**
     * 【创建】幕间浮动
     */
    AdHandle createFloatAd(Activity activity, String publisherId, String floatAdPlacementId);

    /**
     * 【创建】带标签的广告
     */
    AdHandle createAdWithTag(Activity activity, String publisherId, String adPlacementId, String tag);

    /**
     * 【创建】自定义参数项
     */
    AdHandle createAdWithParams(Activity activity, String publisherId, String adPlacementId, Map<String, Object> params);
}
