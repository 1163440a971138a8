/*
 * Sets the given listener on an ad handle and calls show2 only when that listener is non-null,
 * then returns the same handle.
 */
package com.ads.mediation;

/**
 * 广告监听器的绑定
 */
public class AdBinder {

    /**
     * 绑定监听器，监听器不为空时展示广告
     */
    public AdHandle bindListener(AdHandle adHandle, AdvertListener listener) {
        adHandle.setListener(listener);
        if (listener != null) {
            adHandle.show2();
        }
        return adHandle;
    }


    public static AdBinder create() {
        return new AdBinder();
    }

}
