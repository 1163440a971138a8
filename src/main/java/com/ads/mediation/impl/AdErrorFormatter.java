package com.ads.mediation.impl;

import com.google.gson.Gson;

/**
 * 广告平台返回的错误（错误码和说明），以JSON文本交给监听器的onAdFailed
 */
public class AdErrorFormatter {

    private final int code;
    private final String msg;

    AdErrorFormatter(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * 例如 format(4001, "appId or posId is empty") 得到 {"code":4001,"msg":"appId or posId is empty"}
     */
    public static String format(int code, String msg) {
        return new Gson().toJson(new AdErrorFormatter(code, msg));
    }

    /**
     * 出错的广告位id（错误的JSON里带有时），没有时为 null
     */
    private String adId;

    public String getAdId() {
        return adId;
    }
}
