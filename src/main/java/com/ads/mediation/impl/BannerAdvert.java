package com.ads.mediation.impl;

import android.app.Activity;

/**
 * tt cover ad: a feed ad loaded one at a time, like a banner.
 */
public class BannerAdvert extends BaseBannerAdvert {

    BannerAdvert(Activity activity, String appId, String adId) {
        super(activity, appId, adId);
    }

    @Override
    protected String getLogTag() {
        return BannerAdvert.class.getSimpleName();
    }

    @Override
    protected boolean isBannerMode() {
        return true;
    }
}
