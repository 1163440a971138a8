/*
 * Chooses the concrete ad handle for each ad kind this factory supports and hands the shared SDK
 * initializer the context on init. Each create call builds a new handle from the activity and ids
 * it is given. Any kind not overridden here falls back to NoopAdvertFactory and yields null.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import common.AdSdkInitializer;

import com.ads.mediation.AdHandle;

import java.util.Map;

public class AdvertFactoryOne extends NoopAdvertFactory {

    public AdvertFactoryOne() {
    }

    @Override
    public void init(Context context, String... params) {

        // The varargs params are ignored; only the context reaches the initializer instance
        // returned by getInstance.
        AdSdkInitializer.getInstance().init(context);
    }

    @Override
    public AdHandle createBannerAd(Activity activity, String appId, String adId, ViewGroup bannerContainer) {
        // Banner is the only kind that receives the container, and it passes it on to the handle.
        return new SplashAdProvider(activity, appId, adId, bannerContainer);
    }

    @Override
    public AdHandle createNativeExpressAd(Activity activity, String appId, String adId) {
        // Native express requests get a TtBannerAdvert, with its fixed 228 by 150 size and its own
        // inflated layouts.
        return new TtBannerAdvert(activity, appId, adId);
    }

    @Override
    public AdHandle createDrawAd(Activity activity, String appId, String adId) {
        return new TtEndAdProvider(activity, appId, adId);
    }


    @Override
    public AdHandle createRecordAd(Activity activity, String appId, String adId) {
        // Uses BaseBannerAdvert itself, without TtBannerAdvert's size, mode and render overrides.
        return new BaseBannerAdvert(activity, appId, adId);
    }

    @Override
    public AdHandle createPopupAd(Activity activity, String appId, String adId) {
        return new TtMiddleAdProvider(activity, appId, adId);
    }

    @Override
    public AdHandle createAdWithParams(Activity activity, String appId, String adId, Map<String, Object> param) {
        // The param map is passed to the handle unchanged.
        return new MapConfiguredAdvert(activity, appId, adId, param);
    }

    @Override
    public AdHandle createCoverAd(Activity activity, String appId, String adId) {
        return new BannerAdvert(activity, appId, adId);
    }
}
