/*
 * Chooses the ad handle for each ad kind this factory supports, creating a new instance on every
 * call. It leaves init and all other kinds to NoopAdvertFactory, so init does nothing and any
 * unlisted kind yields null.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.view.ViewGroup;

import com.ads.mediation.AdHandle;

public class AdvertFactoryTwo extends NoopAdvertFactory {


    public AdvertFactoryTwo() {
    }

    @Override
    public AdHandle createAd(Activity activity, String appId, String adId) {
        return new SplashAdvert(activity, appId, adId);
    }


    @Override
    public AdHandle createInterstitialAd(Activity activity, String appId, String adId) {
        // Interstitial requests get the express adapter, which hands out ready-made views through
        // render.
        return new GdtExpressAdvert(activity, appId, adId);
    }

    @Override
    public AdHandle createFullScreenAd(Activity activity, String appId, String adId) {
        return new GdtChapterAdProvider(activity, appId, adId);
    }

    @Override
    public AdHandle createVideoAd(Activity activity, String appId, String adId) {
        return new GdtNativeAdProvider2(activity, appId, adId);
    }

    @Override
    public AdHandle createContentAd(Activity activity, String appId, String adId) {
        return new GdtSingleAdProvider(activity, appId, adId);
    }

    /**
     * The bannerContainer argument is not passed on.
     */
    @Override
    public AdHandle createBannerAd(Activity activity, String appId, String adId, ViewGroup bannerContainer) {
        // The reader's bottom banner: native express ads, rendered one at a time into the container
        // by the caller.
        return new GdtNativeAdProvider(activity, appId, adId);
    }

    @Override
    public AdHandle createFloatAd(Activity activity, String appId, String adId) {
        // Float ads use the same adapter class as the banner, but as a separate instance with its
        // own state.
        return new GdtNativeAdProvider(activity, appId, adId);
    }
}
