package com.ads.mediation;

/**
 * 广告平台枚举
 */
public enum AdPlatform {

    gdt(2),  //广点通
    bai_du(3),  //百度
    self(1),  //自产
    tt(4),  //穿山甲
    none(-1);  //未知

    int platformId;  // 平台id

    // 构造函数，枚举类型只能为私有
    AdPlatform(int platformId) {
        this.platformId = platformId;
    }

    public int getPlatformId() {
        return platformId;
    }
}
