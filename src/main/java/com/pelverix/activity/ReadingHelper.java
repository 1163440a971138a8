package com.pelverix.activity;

/**
 * 阅读相关的分享配置
 */
public class ReadingHelper {

    public static String getWeixinAppId() {
        return "YOUR_WEIXIN_APP_ID";
    }

    public static String getWeixinAppSecret() {
        return "YOUR_WEIXIN_APP_SECRET";
    }
}
