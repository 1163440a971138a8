/*
 * AdFactory in which init does nothing and every create method returns null. Concrete factories
 * extend it and override only the kinds they support, so any other kind still yields null.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.ads.mediation.AdFactory;
import com.ads.mediation.AdHandle;

import java.util.Map;

public class NoopAdvertFactory implements AdFactory {


    public NoopAdvertFactory() {
    }

    /**
     * params are ignored; a subclass that needs setup overrides this, as AdvertFactoryOne does.
     */
    @Override
    public void init(Context context, String... params) {

    }

    /**
     * The container is ignored here; subclasses decide whether to pass it to their handle.
     */
    @Override
    public AdHandle createBannerAd(Activity activity, String appId, String adId, ViewGroup bannerContainer) {
        // Callers get null for any kind a subclass leaves alone, so each result needs a null check
        // before use.
        return null;
    }

    @Override
    public AdHandle createAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createInterstitialAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createRewardVideoAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createNativeExpressAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createSplashAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createFullScreenAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createDrawAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createFeedAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createContentAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createPopupAd(Activity activity, String appId, String adId) {
        return null;
    }

    /**
     * The tag is ignored here, and no factory in this package overrides this.
     */
    @Override
    public AdHandle createAdWithTag(Activity activity, String appId, String adId, String tag) {
        return null;
    }

    @Override
    public AdHandle createVideoAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createRecordAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createCoverAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createEmbeddedAd(Activity activity, String appId, String adId) {
        return null;
    }

    @Override
    public AdHandle createFloatAd(Activity activity, String appId, String adId) {
        return null;
    }

    /**
     * The map is ignored here; AdvertFactoryOne passes it to MapConfiguredAdvert.
     */
    @Override
    public AdHandle createAdWithParams(Activity activity, String appId, String adId, Map<String, Object> param) {
        return null;
    }
}
