/*
 * Native-ad adapter that is also the SDK's listener for its own loads. show2, destroy and getInfo
 * all go through startRequest2, which loads six ads at most once per five seconds. Each loaded
 * batch replaces adQueue and dataRefs; getInfo then cycles through adQueue in order, wrapping
 * around. bindView tells listeners and the SDK about a click on an AdInfo, and adQueue's monitor
 * guards index.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.ads.mediation.AdInfo;
import com.ads.mediation.AdMeta;
import com.ads.mediation.AdPlatform;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class GdtNativeAdvert extends BaseAdvert implements NativeAD.NativeAdListener {

    /**
     * Log lines carry SplashAdvert's simple name, not this class's.
     */
    private static final String logTag = SplashAdvert.class.getSimpleName();

    /**
     * SDK data per AdInfo id, which is the ad's image URL; bindView looks clicks up here.
     */
    final Map<String, NativeADDataRef> dataRefs = new HashMap<>();
    /**
     * Not consumed: getInfo reads it by index, and only a new batch or recycle empties it.
     */
    final List<AdInfo> adQueue = new ArrayList<>();
    private String appId;
    private String adId;
    private WeakReference<Activity> activityRef;
    private NativeAD nativeAd;
    /**
     * Position getInfo returns next; reset to 0 by each new batch.
     */
    private int index = 0;
    /**
     * This class throttles through its own timestamp and not through BaseAdvert's requestTime.
     */
    private final AtomicLong lastRequestTime = new AtomicLong(0);

    GdtNativeAdvert(Activity activity, String appId, String adId) {
        this.activityRef = new WeakReference<>(activity);
        this.appId = appId;
        this.adId = adId;
    }

    @Override
    public final AdInfo getInfo() {
        final AdInfo  ret;

        synchronized (adQueue) {
            int size = adQueue.size();
            // Fewer than three unseen entries starts a request: with size 6 and index 4, two
            // remain, so one is asked for.
            if ((size - index) < 3) {
                startRequest2("getAdvertEntity()");
            }
            if (size == 0) {
                Log.e(logTag, "getAdvertEntity(),mQueue.size() == 0");
                ret = null;
            } else {
                // Wraps so entries repeat: index 6 with size 6 goes back to 0.
                if (index >= size) {
                    index = 0;
                }
                ret = adQueue.get(index);
                Log.e(logTag, "getAdvertEntity(),index=" + index + ",size=" + size + ",url=" + ret.getAdId());
                ++index;
            }
        }
        return ret;

    }

    @Override
    public final void bindView(View view, Object data) {

        if (data instanceof  AdInfo) {
            AdInfo adDataRef = (AdInfo) data;
            NativeADDataRef addRef = dataRefs.get(adDataRef.getAdId());
            // Listeners hear the click first, even when no SDK data is found for the id.
            listeners.onAdClicked(adDataRef);

            if (addRef != null) {
                Log.e(logTag, "click(),title=" + addRef.getTitle());
                addRef.onClicked(view);
            }
        }
    }


    @Override
    public void show2() {
        startRequest2("load()");
    }

    @Override
    public void destroy() {
        // Despite the name, nothing is released; it only asks for a reload.
        startRequest2("reload()");
    }

    @Override
    public void recycle() {
        // nativeAd and the request timestamp survive recycle, so the next request reuses them and
        // is still throttled.
        super.recycle();
        dataRefs.clear();
        adQueue.clear();
    }

    private void startRequest2(String from) {
        long curTimestamp = System.currentTimeMillis();
        // A call at 23000 ms after one at 20000 ms is skipped; 25000 would pass.
        if ((curTimestamp - lastRequestTime.get()) < 5000) {
            //不到5s重复请求
            Log.e(logTag, "startRequest(),from=" + from + ",\u5c0f\u4e8e5\u79d2");
            return;
        }
        // Stamped before loading, so a load that fails still holds off the next request for five
        // seconds.
        lastRequestTime.set(curTimestamp);

        // Built once on first use and reused; a cleared activity reference fails only on that
        // first build.
        if (nativeAd == null) {
            nativeAd = new NativeAD(getAppContext(activityRef.get()), appId, adId, this);
        }
        Log.e(logTag, "startRequest(),from=" + from + ",appId=" + appId + ",adId=" + adId);
        nativeAd.loadAD(6);
    }

    @Override
    public final AdPlatform getPlatform() {
        return AdPlatform.gdt;
    }

    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        // An empty result keeps the previous batch in place.
        if (list == null || list.size() == 0) {
            return;
        }

        List<AdInfo> resultList = new ArrayList<>();
        synchronized (adQueue) {
            // The reset runs under the lock, while the adds below run outside it.
            adQueue.clear();
            dataRefs.clear();
            index = 0;
        }
        for (NativeADDataRef addRef : list) {

            // Fields are filled crosswise: id is the image URL, title the icon URL, desc the SDK
            // title, image URL the SDK description, and type 1 for app ads, else 0.
            String adId = addRef.getImgUrl();
            String url = addRef.getIconUrl();

            AdInfo refNew = new AdInfo(adId);
            refNew.setTitle(url);
            refNew.setDesc(addRef.getTitle());
            refNew.setImageUrl(addRef.getDesc());
            refNew.setType(addRef.isAPP() ? 1 : 0);

            // Each new batch replaces the previous one in adQueue.
            adQueue.add(refNew);

            resultList.add(refNew);
            // A repeated image URL overwrites the earlier data entry, while adQueue keeps both
            // AdInfos.
            dataRefs.put(refNew.getAdId(), addRef);
        }

        Log.e(logTag, "onADLoaded(),list.size()=" + list.size());
        listeners.onAdLoaded(AdListResult.create().setData(resultList));
    }


    @Override
    public void onNoAD(AdError adError) {
        // Guards the SDK callback so a failure in formatting or in a listener does not escape into
        // it.
        try {
            String err_msg = AdErrorFormatter.format(adError.getErrorCode(), adError.getErrorMsg());
            Log.e(logTag, "onNoAD(),err_msg=" + err_msg);
            listeners.onAdFailed(err_msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        try {
            Log.e(logTag, "onADError(),errCode=" + adError.getErrorCode() + ",errMsg=" + adError.getErrorMsg());
            // Unlike onNoAD, listeners get the raw SDK message without formatting.
            listeners.onAdFailed(adError.getErrorMsg());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public AdMeta getMeta() {
        AdMeta ret = new AdMeta();
        ret.setKey(appId);
        ret.setValue(adId);
        return ret;
    }
}
