// Stand-in for the ByteDance ad SDK's TTAdNative: loads ads. It talks to no ad server: a splash
// request with the app id and code id set gets a plain splash ad (TTSplashAd) on the main looper,
// one with an id missing gets onError, as the SDK answers a bad placement. The answer comes at
// once, so the timeout never passes.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdNative {

    /** The SDK's code for a bad code id. */
    private static final int ERROR_CODE_ID = 40006;

    private final Context context;
    private final String appId;

    TTAdNative(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMs) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || slot == null || TextUtils.isEmpty(slot.codeId)) {
                    listener.onError(ERROR_CODE_ID, "app id or code id is empty");
                    return;
                }
                listener.onSplashAdLoad(new TTSplashAd(context, slot.imageWidth, slot.imageHeight));
            }
        });
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }
}
