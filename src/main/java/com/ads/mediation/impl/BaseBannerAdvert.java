package com.ads.mediation.impl;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ads.mediation.AdInfo;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;

import common.AdSdkInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * tt feed-ad adapter. show2 loads feed ads; each becomes an AdInfo queued in pendingAds, and the
 * SDK object is cached under the AdInfo id (the ad's picture URL) for laying out and clicks.
 * Subclasses give the picture size and the layout.
 */
public class BaseBannerAdvert extends TtAdvertBase<TTFeedAd> {

    /**
     * The same map as cache, under the name the chapter adapters use.
     */
    protected final Map<String, TTFeedAd> feedAdMap = cache;

    private TTAdNative adNative;

    BaseBannerAdvert(Activity activity, String appId, String adId) {
        super(activity, appId, adId);
    }

    /**
     * Picture size asked of the SDK, in pixels.
     */
    protected int getAdWidth() {
        return 640;
    }

    protected int getAdHeight() {
        return 320;
    }

    protected String getLogTag() {
        return BaseBannerAdvert.class.getSimpleName();
    }

    /**
     * A banner shows one ad at a time and asks for the next at each refresh, so it loads one ad
     * per request; the other kinds load three.
     */
    protected boolean isBannerMode() {
        return false;
    }

    @Override
    public void show2() {
        requestAds("show2()");
    }

    /**
     * Takes the next queued ad; null until a load has delivered one. Fewer than 3 queued ads start
     * a refill first.
     */
    @Override
    public AdInfo getInfo() {
        if (pendingAds.size() < 3) {
            requestAds("getInfo()");
        }
        AdInfo info = pendingAds.poll();
        if (info == null) {
            Log.e(getLogTag(), "getAdvertEntity(),mQueue.size() == 0");
        }
        return info;
    }

    /**
     * At most one request per 5 seconds.
     */
    private void requestAds(String from) {
        if (!isRequestIntervalElapsed()) {
            Log.e(getLogTag(), "startRequest(),from=" + from + ",less than 5s");
            return;
        }
        updateRequestTime();
        if (adNative == null) {
            TTAdManager adManager = AdSdkInitializer.getInstance().getAdManager();
            adManager.setAppId(appId);
            adNative = adManager.createAdNative(getContext());
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(getAdWidth(), getAdHeight())
                .setAdCount(isBannerMode() ? 1 : 3)
                .build();
        Log.e(getLogTag(), "startRequest(),from=" + from + ",appId=" + appId + ",adId=" + adId);
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                String errMsg = AdErrorFormatter.format(code, message);
                Log.e(getLogTag(), "onError(),err_msg=" + errMsg);
                listeners.onAdFailed(errMsg);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                if (ads == null || ads.size() == 0) {
                    Log.e(getLogTag(), "onFeedAdLoad(),list.size()=0");
                    return;
                }
                List<AdInfo> resultList = new ArrayList<>();
                for (TTFeedAd ad : ads) {
                    // Fields as the gdt native adapter fills them: id = picture URL, title = icon
                    // URL, desc = the ad's title, imageUrl = the ad's description.
                    String iconUrl = ad.getIcon() != null ? ad.getIcon().getImageUrl() : null;
                    List<TTImage> images = ad.getImageList();
                    String imgUrl = (images != null && images.size() > 0) ? images.get(0).getImageUrl() : iconUrl;
                    AdInfo info = new AdInfo(imgUrl);
                    info.setTitle(iconUrl);
                    info.setDesc(ad.getTitle());
                    info.setImageUrl(ad.getDescription());
                    info.setType(ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD ? 1 : 0);
                    cache.put(info.getAdId(), ad);
                    pendingAds.add(info);
                    resultList.add(info);
                }
                Log.e(getLogTag(), "onFeedAdLoad(),list.size()=" + ads.size());
                listeners.onAdLoaded(AdListResult.create().setData(resultList));
            }
        });
    }

    /**
     * Hands the ad's view to the SDK, which reports the show and the clicks; a click reaches the
     * listeners with the AdInfo. Nothing happens without an SDK ad.
     */
    void registerAdView(ViewGroup adView, TTFeedAd ad, final AdInfo info) {
        if (ad == null) {
            Log.e(getLogTag(), "registerAdView(),ad is null");
            return;
        }
        ad.registerViewForInteraction(adView, adView, new TTFeedAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTFeedAd ttFeedAd) {
                listeners.onAdClicked(info);
            }

            @Override
            public void onAdShow(TTFeedAd ttFeedAd) {
                Log.e(getLogTag(), "onAdShow(),title=" + ttFeedAd.getTitle());
            }
        });
    }

    /**
     * Prepares a freshly inflated ad view: the action label and the SDK registration.
     */
    void fillAdView(ViewGroup adView, TTFeedAd ad, AdInfo info) {
        applyActionText(adView, info);
        registerAdView(adView, ad, info);
    }
}
