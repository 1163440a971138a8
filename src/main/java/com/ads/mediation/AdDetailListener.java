package com.ads.mediation;

/**
 * 带详细回调的广告监听器
 */
public interface AdDetailListener extends AdvertListener {


    /**
     * 广告加载结果
     */
    void onResult(boolean isOversea, int src, String posId);

    /**
     * 广告展示
     */
    void onShow();

    /**
     * 广告关闭
     */
    void onClose();

    /**
     * 广告流程结束
     */
    void onFinish(boolean isOversea, int src, String posId);

}
