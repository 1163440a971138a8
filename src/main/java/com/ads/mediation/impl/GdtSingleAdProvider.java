/*
 * Loads batches of eight native express ads and shows one at a time. onADLoaded queues each view
 * in adViewQueue and a matching AdInfo in sharedEntityQueue. getInfo and createAdView then draw
 * from these two queues independently. bindAdView renders a view and destroys the one shown before
 * it, so at most one bound view is held, in currentAdView. Loads go through the base class
 * interval gate, both in show2 and in the low-stock refill that getInfo triggers through destroy.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.MultiProcessFlag;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.AdError;

import com.ads.mediation.AdInfo;
import com.ads.mediation.AdMeta;
import com.ads.mediation.AdPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class GdtSingleAdProvider extends BaseAdvert {

    private final String tag = GdtSingleAdProvider.class.getSimpleName();
    /**
     * Views waiting for createAdView, in arrival order; there is no cache, so each call takes a
     * new view.
     */
    private final Queue<NativeExpressADView> adViewQueue = new LinkedBlockingQueue<>();
    /**
     * Infos waiting for getInfo; nothing here links an info to a particular view.
     */
    private final Queue<AdInfo> sharedEntityQueue = new LinkedBlockingQueue<>();

    NativeExpressAD adLoader;

    private WeakReference<Activity> activityRef;
    private String appId;
    private String posId;
    /**
     * The view last passed to bindAdView; destroyed when a new one is bound or on recycle.
     */
    NativeExpressADView currentAdView;

    GdtSingleAdProvider(Activity activity, String appId, String posId) {
        this.activityRef = new WeakReference<>(activity);
        this.appId = appId;
        this.posId = posId;
    }

    @Override
    public void show2() {
        MultiProcessFlag.setMultiProcess(true);

        ADSize adSize = new ADSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adLoader = new NativeExpressAD(getAppContext(activityRef.get()), adSize, appId, posId,
                new NativeExpressAD.NativeExpressADListener() {

                    @Override
                    public void onNoAD(AdError adError) {
                        String errMsg = AdErrorFormatter.format(adError.getErrorCode(), adError.getErrorMsg());
                        Log.e(tag, "onNoAD(),err_msg=" + errMsg);
                        listeners.onAdFailed(errMsg);
                    }

                    @Override
                    public void onADLoaded(List<NativeExpressADView> list) {
                        int len = list != null ? list.size() : 0;

                        Log.e(tag, "onADLoaded(),list.size()=" + len);

                        if (len > 0) {
                            String key;
                            NativeExpressADView view;
                            AdData adData;
                            AdInfo entity;
                            List<AdInfo> adEntities = new ArrayList<>();

                            for (int i = 0; i < len; i++) {
                                view = list.get(i);
                                // Each AdInfo is built from the view's hashCode as a string, with
                                // the SDK title as description when bound data exists.
                                key = String.valueOf(view.hashCode());
                                entity = new AdInfo(key);
                                adData = view.getBoundData();
                                if (adData != null) {
                                    entity.setDesc(adData.getTitle());
                                }
                                adEntities.add(entity);
                                Log.e(tag, "onADLoaded(),nrMap.key()=" + key);
                                adViewQueue.add(view);
                            }
                            Log.e(tag, "onADLoaded(),nrMap.size()=" + adViewQueue.size());
                            // Infos are added after the loop, in the same order as the queued
                            // views.
                            sharedEntityQueue.addAll(adEntities);
                            AdListResult result = AdListResult.create().setData(adEntities);
                            listeners.onAdLoaded(result);
                        }
                    }

                    @Override
                    public void onRenderFail(NativeExpressADView nativeExpressADView) {
                    }

                    @Override
                    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                    }

                    @Override
                    public void onADExposure(NativeExpressADView nativeExpressADView) {
                    }

                    @Override
                    public void onADClicked(NativeExpressADView nativeExpressADView) {
                        // Returns whatever tag createAdView set, which may be any object the
                        // caller passed.
                        Object tag = nativeExpressADView.getTag();
                        listeners.onAdClicked(tag);
                    }

                    @Override
                    public void onADClosed(NativeExpressADView nativeExpressADView) {
                        listeners.onAdClosed();
                    }

                    @Override
                    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
                    }

                    @Override
                    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
                    }

                    @Override
                    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
                    }
                });
        adLoader.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.NOConfirm);
        // Loads only if the base class interval has passed; updateRequestTime records this request
        // for the next check.
        if (this.isRequestIntervalElapsed()) {
            adLoader.loadAD(8);
            updateRequestTime();
        }
    }

    /**
     * Requests another 8-ad batch when a loader exists and the interval has passed; getInfo uses
     * this to refill, and it releases nothing.
     */
    @Override
    public void destroy() {
        if (adLoader != null) {
            if (this.isRequestIntervalElapsed()) {
                adLoader.loadAD(8);
                updateRequestTime();
            }
        }
    }

    @Override
    public void recycle() {
        super.recycle();

        // Destroys the unused queued views from a snapshot; each failure is printed and the loop
        // goes on.
        Queue<NativeExpressADView> queue = new LinkedBlockingQueue<>(adViewQueue);
        for (NativeExpressADView view : queue) {
            if (view != null)
                try {
                    view.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        queue.clear();
        // The bound view is not in adViewQueue, so it is destroyed separately here.
        if (currentAdView != null) {
            currentAdView.destroy();
        }
        currentAdView = null;
        adViewQueue.clear();
        sharedEntityQueue.clear();
    }

    @Override
    public AdInfo getInfo() {
        // The size is read before polling. Below five a refill is requested, so with 2 queued one
        // info is returned and 1 remains.
        int len = sharedEntityQueue.size();

        if (len < 5) {
            destroy();
        }
        AdInfo entity = null;
        if (len == 0) {
            Log.e(tag, "getAdvertEntity(),mQueue.size() == 0");
        } else {
            entity = sharedEntityQueue.poll();
            Log.e(tag, "getAdvertEntity(),size=" + sharedEntityQueue.size());
        }

        return entity;
    }

    @Override
    public void bindAdView(View container, Object tag) {
        if (container != null && container instanceof NativeExpressADView) {
            // The previous view is destroyed before the new one renders, which keeps only one live
            // bound view.
            if (currentAdView != null) {
                currentAdView.destroy();
            }
            NativeExpressADView nrView = (NativeExpressADView) container;
            nrView.render();
            nrView.setClickable(false);
            currentAdView = nrView;
        }
    }

    @Override
    public View createAdView(View container, Object tag) {
        View addView;
        // Takes the oldest queued view whatever the tag is; an empty queue yields null. No refill
        // is triggered here.
        NativeExpressADView nrView = adViewQueue.poll();
        addView = nrView;
        if (addView == null) {
            Log.e(this.tag, "getAdvertEntityView(),obj null -2,nrMap.size()=" + adViewQueue.size());
        } else {
            // Any tag, even null, is attached, and onADClicked reports it back.
            nrView.setTag(tag);
        }

        return addView;
    }

    @Override
    public AdPlatform getPlatform() {
        return AdPlatform.gdt;
    }

    @Override
    public AdMeta getMeta() {
        AdMeta meta = new AdMeta();
        meta.setKey(appId);
        meta.setValue(posId);
        return meta;
    }
}
