package com.ads.mediation;

/**
 * 广告监听器
 */
public interface AdvertListener {

    /**
     * 广告加载成功
     *
     * @param data 加载结果（AdListResult）
     */
    void onAdLoaded(Object data);

    /**
     * 广告加载失败
     */
    void onAdFailed(String msg);

    /**
     * 广告被点击
     *
     * @param data 被点击的广告（AdInfo、控件上的数据或广告平台的广告对象）
     */
    void onAdClicked(Object data);

    /**
     * 广告关闭
     */
    void onAdClosed();
}
