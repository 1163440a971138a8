// Stand-in for the Umeng share SDK's PlatformConfig: the app's keys on each share platform. The
// stand-in signs in to no platform, so the keys are not needed and not kept.
package com.umeng.socialize;

public final class PlatformConfig {

    private PlatformConfig() {
    }

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
