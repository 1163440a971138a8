/*
 * Express-ad adapter that loads batches of eight ready-made ad views. The SDK listener built in
 * show2 puts each loaded view on viewQueue and an AdInfo for it on sharedQueue, then notifies
 * listeners. getInfo hands out AdInfos, render gives each AdInfo the next queued view and caches
 * the pair, and bindClick renders that view and makes it current. Both getInfo and render start
 * another throttled load when fewer than five entries remain, and recycle destroys every view it
 * still holds.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ads.mediation.AdInfo;
import com.ads.mediation.AdMeta;
import com.ads.mediation.AdPlatform;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.MultiProcessFlag;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Express-ad adapter. It loads ready-made ad views, offers AdInfo entries through its own queue,
 * and maps each rendered AdInfo to one view.
 */
public class GdtExpressAdvert extends BaseAdvert {

    private final String logTag = GdtExpressAdvert.class.getSimpleName();
    /**
     * Loaded views not yet handed out; poll returns null rather than throwing when it is empty.
     */
    private final Queue<NativeExpressADView> viewQueue = new LinkedBlockingQueue<>();
    /**
     * render's cache from AdInfo key to its view, so repeat renders return the same view; every
     * new batch clears it.
     */
    private final Map<String, View> viewsByKey = new HashMap<>();
    /**
     * Views handed out by render and not yet destroyed, so recycle can release them.
     */
    private final List<NativeExpressADView> renderedViews = new ArrayList<>();
    /**
     * Weak so the adapter does not keep the activity alive; once it is cleared, show2 fails in
     * getAppContext.
     */
    private WeakReference<Activity> activityRef;
    private String appId;
    private String posId;
    /**
     * This instance's AdInfo queue, filled by its loads and emptied by its recycle.
     */
    private final Queue<AdInfo> sharedQueue = new LinkedBlockingQueue<>();

    /**
     * Replaced by every show2; destroy reloads through whichever instance was built last.
     */
    NativeExpressAD expressAd;
    /**
     * The view bindClick last rendered; recycle destroys it apart from the others, and last.
     */
    NativeExpressADView currentView;

    /**
     * Package-private, so handles come from a factory in this package.
     */
    GdtExpressAdvert(Activity activity, String appId, String adId) {
        this.activityRef = new WeakReference<>(activity);
        this.appId = appId;
        this.posId = adId;
    }

    @Override
    public void show2() {

        // Used only in the load log, to tell instances apart.
        final int selfCode = this.hashCode();

        MultiProcessFlag.setMultiProcess(true);
        ADSize adSize = new ADSize(
                ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);

        // Each show2 call replaces expressAd. Its listener writes into this instance's view queue
        // and into its AdInfo queue.
        expressAd = new NativeExpressAD(
                getAppContext(activityRef.get()),
                adSize,
                appId,
                posId,
                new NativeExpressAD.NativeExpressADListener() {
                    @Override
                    public void onNoAD(AdError adError) {
                        String err_msg = AdErrorFormatter.format(adError.getErrorCode(), adError.getErrorMsg());
                        Log.e(logTag, "onNoAD(),err_msg=" + err_msg);
                        listeners.onAdFailed(err_msg);
                    }

                    @Override
                    public void onADLoaded(List<NativeExpressADView> list) {
                        // A null or empty batch is only logged, and no failure event is sent for
                        // it.
                        int loadedCount = 0;
                        if (list != null) {
                            loadedCount = list.size();
                        }
                        if (loadedCount <= 0) {
                            Log.e(logTag, "onADLoaded(),list.size()=" + loadedCount);
                            return;
                        }

                        viewsByKey.clear();
                        List<AdInfo> resultList = new ArrayList<>();
                        for (NativeExpressADView nadView : list) {
                            // Each AdInfo id is the view's hashCode in decimal, so ids are unique
                            // only per live view.
                            String adId = String.valueOf(nadView.hashCode());
                            AdInfo itemAdInfo = new AdInfo(adId);
                            AdData boundData = nadView.getBoundData();
                            if (boundData != null) {
                                itemAdInfo.setDesc(boundData.getTitle());
                            }
                            resultList.add(itemAdInfo);
                            viewQueue.add(nadView);
                        }
                        Log.e(logTag, "onADLoaded(),nrMap.size()=" + viewQueue.size() + ",hashCode=" + selfCode + ",adId=" + posId);
                        // AdInfos from earlier batches stay queued; only viewsByKey is reset per
                        // batch.
                        sharedQueue.addAll(resultList);
                        listeners.onAdLoaded(AdListResult.create().setData(resultList));
                    }

                    @Override
                    public void onADClicked(NativeExpressADView nadView) {
                        // Reports the tag render set, which is the AdInfo that view was handed out
                        // for, or null if it never went through render.
                        listeners.onAdClicked(nadView.getTag());
                    }

                    @Override
                    public void onADClosed(NativeExpressADView nadView) {
                        listeners.onAdClosed();
                    }

                    @Override
                    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                    }

                    @Override
                    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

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
                    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

                    }
                }
        );
        expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.NOConfirm);
        // Within five seconds of the last load, show2 still replaces expressAd but requests
        // nothing.
        if (isRequestIntervalElapsed()) {
            expressAd.loadAD(8);
            updateRequestTime();
        }
    }

    @Override
    public void destroy() {
        if (expressAd != null) {
            // Despite the name, this asks for another eight ads when the throttle allows; before
            // show2 it does nothing.
            if (isRequestIntervalElapsed()) {
                expressAd.loadAD(8);
                updateRequestTime();
            }
        }
    }

    @Override
    public void recycle() {
        super.recycle();

        // Queued and rendered views go into one copy so a single loop can destroy them; render
        // moves a view from the queue to renderedViews, so none appears twice.
        Queue<NativeExpressADView> old = new LinkedBlockingQueue<>(viewQueue);
        old.addAll(renderedViews);
        for (NativeExpressADView view : old) {
            // currentView is skipped here and destroyed once below.
            if (view == null || view == currentView) {
                continue;
            }
            // A view whose destroy throws is printed and the loop goes on with the rest.
            try {
                view.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        old.clear();

        if (currentView != null) {
            currentView.destroy();
        }

        currentView = null;
        viewsByKey.clear();
        renderedViews.clear();
        viewQueue.clear();
        sharedQueue.clear();
    }

    @Override
    public AdInfo getInfo() {
        final AdInfo res;
        int size = sharedQueue.size();
        // The size is read before polling: with 4 queued, a reload is requested if allowed and one
        // AdInfo is still returned.
        if (size < 5) {
            destroy();
        }

        // An empty queue returns null, though a reload may already have started above.
        if (size == 0) {
            Log.e(logTag, "getAdvertEntity(),mQueue.size() == 0");
            return null;
        } else {
            res = sharedQueue.poll();
            Log.e(logTag, "getAdvertEntity(),size=" + sharedQueue.size());
        }
        return res;
    }

    @Override
    public void bindClick(View view, Object data) {
        if (view == null) {
            return;
        }
        NativeExpressADView nativeExpressADView = null;
        // Accepts the ad view itself or a ViewGroup whose first child is one; anything else leaves
        // it null.
        if (view instanceof NativeExpressADView) {
            nativeExpressADView = (NativeExpressADView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            if (vg.getChildCount() > 0) {
                if (vg.getChildAt(0) instanceof NativeExpressADView) {
                    nativeExpressADView = (NativeExpressADView) vg.getChildAt(0);
                }
            }
        }
        // Switching views destroys the old current one and drops it from renderedViews so recycle
        // does not destroy it again; a view with no ad inside clears the current one too.
        if (currentView != null && currentView != nativeExpressADView) {
            currentView.destroy();
            renderedViews.remove(currentView);
            currentView = null;
        }
        if (nativeExpressADView != null) {
            // The view is rendered and then marked not clickable before it becomes current.
            nativeExpressADView.render();
            nativeExpressADView.setClickable(false);
            currentView = nativeExpressADView;
        }
    }

    @Override
    public View render(View view, Object data) {
        if (!(data instanceof AdInfo)) {
            Log.e(logTag, "getAdvertEntityView(),obj null -1");
            return null;
        }
        AdInfo curInfo = (AdInfo) data;
        String key = buildKey(curInfo);
        // A repeat render of the same AdInfo returns its cached view without touching the queue.
        if (viewsByKey.containsKey(key)) {
            return viewsByKey.get(key);
        }

        final View res;
        int size = viewQueue.size();
        // Fewer than five queued views starts a throttled reload, while the queued view is still
        // handed out.
        if (size < 5) {
            destroy();
        }

        if (size == 0) {
            Log.e(logTag, "getAdvertEntityView(),nrMap.size() == 0");
            return null;
        } else {
            // The view is the head of the queue, not necessarily the one this AdInfo's id was
            // built from.
            NativeExpressADView view2 = viewQueue.poll();
            // poll can still give null if the queue was drained after its size was read.
            if (view2 == null) {
                Log.e(logTag, "getAdvertEntityView(),obj null -2,nrMap.size()=" + viewQueue.size());
                return null;
            } else {
                // The tag lets onADClicked report which AdInfo was clicked.
                view2.setTag(data);
                res = view2;
                viewsByKey.put(key, res);
                renderedViews.add(view2);
            }
        }
        return res;
    }

    private String buildKey(AdInfo curInfo) {
        // Keys rest on AdInfo.hashCode, so two AdInfos with the same hash share one view.
        return "K_" + curInfo.hashCode();
    }

    @Override
    public AdPlatform getPlatform() {
        return AdPlatform.gdt;
    }

    @Override
    public AdMeta getMeta() {
        AdMeta ret = new AdMeta();
        ret.setKey(appId);
        ret.setValue(posId);
        return ret;
    }
}
