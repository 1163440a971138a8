package common;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * 穿山甲广告SDK的初始化：应用启动时 init 一次，之后各广告位都用这里的 TTAdManager
 */
public class AdSdkInitializer {

    private static final AdSdkInitializer instance = new AdSdkInitializer();

    private volatile TTAdManager adManager;

    public static AdSdkInitializer getInstance() {
        return instance;
    }

    /**
     * 只在第一次调用时建立 TTAdManager（各广告位加载时再设置自己的 appId）
     */
    public synchronized void init(Context context) {
        if (adManager == null) {
            adManager = new TTAdManager();
        }
    }

    /**
     * @return init 建立的 TTAdManager，未 init 时为 null
     */
    public TTAdManager getAdManager() {
        return adManager;
    }
}
