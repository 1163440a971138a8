/*
 * Loads template-rendered native ads from the ad SDK in batches of eight and hands them out one at
 * a time. show2 builds the NativeExpressAD and issues the first request. onADLoaded pushes each
 * returned view onto viewQueue and a matching AdInfo onto entryQueue, in the same order, and then
 * reports the batch to listeners. Callers take entries through getInfo and views through render,
 * which poll the two queues independently, so the two stay paired only if each is called once per
 * ad. bindClick renders the chosen view and keeps it as currentView until another view is bound or
 * recycle runs.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.util.Log;
import android.view.View;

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

/**
 * 广点通的原生广告加载，模板渲染
 */
public class GdtNativeAdProvider2 extends BaseAdvert {

    /**
     * Metadata for loaded ads, in arrival order; getInfo drains it and asks for more when it runs
     * low.
     */
    private final Queue<AdInfo> entryQueue = new LinkedBlockingQueue<AdInfo>();

    /**
     * Loaded ad views not yet handed out by render; filled alongside entryQueue.
     */
    private final Queue<NativeExpressADView> viewQueue = new LinkedBlockingQueue<NativeExpressADView>();

    /**
     * Held weakly so the provider does not keep the activity alive; if it has been collected,
     * show2 passes null to getAppContext.
     */
    private WeakReference<Activity> activityRef;

    NativeExpressAD nativeAd;

    private String appId;
    private String posId;

    GdtNativeAdProvider2(Activity activity, String appId, String posId) {
        this.activityRef = new WeakReference<>(activity);
        this.appId = appId;
        this.posId = posId;
    }

    /**
     * The view most recently bound through bindClick; it is destroyed when another view is bound
     * or on recycle.
     */
    NativeExpressADView currentView = null;

    @Override
    public void show2() {
        MultiProcessFlag.setMultiProcess(true);
        // Full width, with the height left for the SDK to choose per ad.
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
        nativeAd = new NativeExpressAD(getAppContext(activityRef.get()), adSize,
                appId, posId, new NativeExpressAD.NativeExpressADListener() {

            @Override
            public void onADLoaded(List<NativeExpressADView> nativeExpressADViewList) {
                // A null list counts as empty, and then nothing is queued and listeners are not
                // notified.
                int size = nativeExpressADViewList != null ? nativeExpressADViewList.size() : 0;
                Log.e("ReaderPageForGDT", "onADLoaded()" + ",list.size()=" + size);
                if (size > 0) {
                    List<AdInfo> darts = new ArrayList<>();
                    for (NativeExpressADView express : nativeExpressADViewList) {
                        // The entry id is the view's hash code as a string, e.g. a hash of 123456
                        // gives "123456".
                        String uuid = String.valueOf(express.hashCode());
                        AdInfo dart = new AdInfo(uuid);
                        AdData adData = express.getBoundData();
                        if (adData != null) {
                            dart.setDesc(adData.getTitle());
                        }
                        darts.add(dart);
                        Log.e("ReaderPageForGDT", "onADLoaded()" + ",nrMap.key()=" + uuid);
                        viewQueue.add(express);
                    }
                    Log.e("ReaderPageForGDT", "onADLoaded()" + ",nrMap.size()=" + viewQueue.size());
                    // Entries are queued as one batch after every view of the batch has been
                    // queued.
                    entryQueue.addAll(darts);
                    listeners.onAdLoaded(AdListResult.create().setData(darts));
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                // The SDK error code and message are formatted into one string for listeners.
                String msg = AdErrorFormatter.format(adError.getErrorCode(), adError.getErrorMsg());
                Log.e("ReaderPageForGDT", "" + msg);
                listeners.onAdFailed(msg);
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                Log.e("ReaderPageForGDT", "onADClosed()");
                listeners.onAdClosed();
            }

            @Override
            public void onADClicked(NativeExpressADView ad) {
                Log.e("ReaderPageForGDT", "onADClicked()");
                // The tag is the object render attached to this view, so listeners get the
                // caller's own data back.
                listeners.onAdClicked(ad.getTag());
            }

            @Override
            public void onADExposure(NativeExpressADView arg0) {
            }

            @Override
            public void onADLeftApplication(NativeExpressADView arg0) {
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView arg0) {
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView arg0) {
            }

            @Override
            public void onRenderFail(NativeExpressADView arg0) {
            }

            @Override
            public void onRenderSuccess(NativeExpressADView arg0) {
            }
        });
        nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.NOConfirm);
        // Requests are throttled by the base class interval; if it has not elapsed, the ad object
        // is built but nothing is loaded.
        if (isRequestIntervalElapsed()) {
            nativeAd.loadAD(8);//本次拉取的广告条数
            updateRequestTime();    //更新最新一次的请求时间
        }
    }

    @Override
    public void destroy() {
        // Requests another batch of eight, reusing the ad object built by show2; it does nothing
        // before show2 has run or while the request interval has not elapsed.
        if (nativeAd != null) {
            if (isRequestIntervalElapsed()) {
                nativeAd.loadAD(8);//本次拉取的广告条数
                updateRequestTime();    //更新最新一次的请求时间
            }
        }
    }


    @Override
    public void recycle() {
        super.recycle();
        // Destroys a copy of the queue, so the loop walks a snapshot; a failure on one view is
        // printed and the rest are still destroyed.
        Queue<NativeExpressADView> tempQueue = new LinkedBlockingQueue<NativeExpressADView>(viewQueue);
        for (NativeExpressADView ev : tempQueue) {
            if (ev != null) {
                try {
                    ev.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        tempQueue.clear();
        // currentView was already polled out of viewQueue by render, so it is destroyed
        // separately.
        if (currentView != null) {
            currentView.destroy();
        }
        currentView = null;
        viewQueue.clear();
        entryQueue.clear();
    }


    @Override
    public AdInfo getInfo() {
        AdInfo info;
        // The size is read before polling, so the refill check counts the entry about to be taken;
        // e.g. with 4 queued, a new batch is requested and one of the 4 is returned.
        int size = entryQueue.size();
        if (size < 5) {
            destroy();
        }
        if (size == 0) {
            info = null;
            Log.e("ReaderPageForGDT", "getAdvertEntity(),mQueue.size() == 0");
        } else {
            //获取并移出队头,如果队列为空,则返回null
            info = entryQueue.poll();
            Log.e("ReaderPageForGDT", "getAdvertEntity()" + ",size=" + entryQueue.size());
        }
        return info;
    }

    @Override
    public void bindClick(View view, Object ob_) {
        // Views that are not SDK ad views are ignored and currentView is kept.
        if (view != null && view instanceof NativeExpressADView) {
            if (currentView != null) {
                // Only one bound view is held; the previous one is destroyed before the new one is
                // rendered.
                currentView.destroy();
            }
            NativeExpressADView ad = (NativeExpressADView) view;
            ad.render();
            ad.setClickable(false);
            currentView = ad;
        }
    }

    @Override
    public View render(View convertView, Object ob_) {
        View view = null;
        // Takes the next loaded view, or returns null when none are left; the caller's object is
        // stored as its tag for onADClicked.
        NativeExpressADView nativeExpressADView = viewQueue.poll();
        if (nativeExpressADView == null) {
            Log.e("ReaderPageForGDT", "getAdvertEntityView(),obj null" + ",nrMap.size()=" + viewQueue.size());
        } else {
            view = nativeExpressADView;
            view.setTag(ob_);
        }
        return view;
    }

    @Override
    public AdPlatform getPlatform() {
        return AdPlatform.gdt;
    }

    @Override
    public AdMeta getMeta() {
        // Reports the app id as key and the placement id as value.
        AdMeta meta = new AdMeta();
        meta.setKey(appId);
        meta.setValue(posId);
        return meta;
    }
}
