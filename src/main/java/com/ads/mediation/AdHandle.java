package com.ads.mediation;

import android.os.Bundle;
import android.view.View;

/**
 * 广告手柄，用于广告控制
 */
public interface AdHandle {

    /**
     * 释放广告资源
     */
    void recycle();

    /**
     * 返回广告平台
     */
    AdPlatform getPlatform();

    /**
     * 广告控件排版
     *
     * @param views 控件
     * @param data  要渲染的数据
     */
    View render(View views, Object data);

    /**
     * 将广告数据绑定到控件
     */
    void bindView(View views, Object data);

    /**
     * 将广告点击绑定到控件
     *
     * @param views 要设置点击事件的控件
     * @param data  广告展示的初始数据
     */
    void bindClick(View views, Object data);

    /**
     * 恢复状态
     */
    void restoreState(Bundle bundle);

    /**
     * 设置监听器
     *
     * @param listener listener
     */
    void setListener(AdvertListener listener);

    /**
     * 获取广告详细信息
     */
    AdInfo getInfo();

    /**
     * 展示广告
     */
    void show2();

    /**
     * 获取广告元数据
     */
    AdMeta getMeta();


    /**
     * 销毁广告
     */
    void destroy();


}
