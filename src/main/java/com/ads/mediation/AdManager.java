package com.ads.mediation;

import android.app.Activity;

import java.util.Map;

/**
 * 广告管理器
 */
public class AdManager {

    private static volatile AdFactory primaryFactory = null;  // 第一个factory
    private static volatile boolean primaryInited = false;  // 第一个factory是否已经获取

    private static volatile AdFactory secondaryFactory = null;  // 第二个factory
    private static volatile boolean secondaryInited = false;  // 第二个factory是否已经获取

    private static volatile AdFactory baiduFactory = null;  // baidu
    private static volatile boolean baiduInited = false;  // baidu是否已经获取

    /**
     * 获取第一个factory，只尝试加载一次
     */
    public static AdFactory getPrimaryFactory() {
        if (primaryInited) {
            return primaryFactory;
        }

        if (primaryFactory == null) {
            synchronized (AdManager.class) {
                if (primaryFactory == null) {
                    try {
                        primaryFactory = (AdFactory) Class.forName("com.ads.mediation.impl.AdvertFactoryTwo").newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        primaryInited = true;
                    }
                }
            }
        }
        return primaryFactory;
    }


    /**
     * 获取第二个factory，只尝试加载一次
     */
    public static AdFactory getSecondaryFactory() {
        if (secondaryInited) {
            return secondaryFactory;
        }

        if (secondaryFactory == null) {
            synchronized (AdManager.class) {
                if (secondaryFactory == null) {
                    try {
                        secondaryFactory = (AdFactory) Class.forName("com.ads.mediation.impl.AdvertFactoryOne").newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        secondaryInited = true;
                    }
                }
            }
        }
        return secondaryFactory;
    }

    /**
     * 获取baidu，只尝试加载一次
     * @return AdFactory
     */
    public static AdFactory getBaiduFactory() {
        if (baiduInited) {
            return baiduFactory;
        }

        if (baiduFactory == null) {
            synchronized (AdManager.class) {
                if (baiduFactory == null) {
                    try {
                        baiduFactory = (AdFactory) Class.forName("com.yq.adt.impl.ADFactoryImplByBaidu").newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        baiduInited = true;
                    }
                }
            }
        }
        return baiduFactory;
    }

    /**
     * 带标签的广告
     *
     * 使用的factory：baidu
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param tag            tag
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadAdWithTag(Activity activity, String publisherId, String adPlacementId, String tag, AdvertListener adListener) {
        AdFactory baiduAdFactory = getBaiduFactory();
        if(baiduAdFactory == null){
            return null;
        }
        AdHandle adHandle = baiduAdFactory.createAdWithTag(activity, publisherId, adPlacementId, tag);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * 视频广告
     *
     * 使用的factory：primary
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getPrimaryFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createVideoAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * 录屏广告
     *
     * 使用的factory：secondary
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadRecordAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getSecondaryFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createRecordAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * 开屏广告
     *
     * 使用的factory：baidu
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadSplashAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getBaiduFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createSplashAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * 全屏广告
     *
     * 使用的factory：primary
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadFullScreenAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getPrimaryFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createFullScreenAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * Draw广告
     *
     * 使用的factory：secondary
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadDrawAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getSecondaryFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createDrawAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * 信息流广告
     *
     * 使用的factory：baidu
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadFeedAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getBaiduFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createFeedAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * 内容广告
     *
     * 使用的factory：primary
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadContentAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getPrimaryFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createContentAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * 弹窗广告
     *
     * 使用的factory：secondary
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadPopupAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getSecondaryFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createPopupAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }


    /**
     * 嵌入式广告
     *
     * 使用的factory：baidu
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadEmbeddedAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory baiduAdFactory = getBaiduFactory();
        if(baiduAdFactory == null){
            return null;
        }
        AdHandle adHandle = baiduAdFactory.createEmbeddedAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }
    
    /**
     * 浮动广告：幕间浮动
     *
     * 使用的factory：primary
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadFloatAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getPrimaryFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createFloatAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * 默认的广告
     *
     * 使用的factory：primary
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadDefaultAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getPrimaryFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * 封面广告
     *
     * 使用的factory：secondary
     *
     * @param activity       Activity对象，通活动画面传递this
     * @param publisherId    APP ID
     * @param adPlacementId  广告位id
     * @param adListener     广告监听器
     * @return 广告手柄
     */
    public static AdHandle loadCoverAd(Activity activity, String publisherId, String adPlacementId, AdvertListener adListener) {
        AdFactory primaryFactory = getSecondaryFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createCoverAd(activity, publisherId, adPlacementId);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

    /**
     * 带自定义参数的广告 (使用 secondary factory)
     * @param activity 活动
     * @param publisherId appId
     * @param params 自定义参数
     * @param adListener 监听
     * @return 广告手柄
     */
    public static AdHandle loadAdWithParams(Activity activity, String publisherId, String adPlacementId, Map<String, Object> params, AdvertListener adListener){
        AdFactory primaryFactory = getSecondaryFactory();
        if(primaryFactory == null){
            return null;
        }
        AdHandle adHandle = primaryFactory.createAdWithParams(activity, publisherId, adPlacementId, params);
        return AdBinder.create().bindListener(adHandle, adListener);
    }

}
