package com.ads.mediation.impl;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.ads.mediation.AdInfo;
import com.squareup.picasso.Picasso;

/**
 * gdt splash ad: a native ad from GdtNativeAdvert shown as one full picture. Clicks reach the SDK
 * through bindView, which the host calls for a tap on its ad layout.
 */
public class SplashAdvert extends GdtNativeAdvert {

    SplashAdvert(Activity activity, String appId, String adId) {
        super(activity, appId, adId);
    }

    /**
     * An empty picture view for the ad; null for data that is not an AdInfo.
     */
    @Override
    public View createAdView(View parent, Object data) {
        if (data instanceof AdInfo) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imageView;
        }
        return null;
    }

    /**
     * Loads the ad's picture into the view from createAdView. The AdInfo id is the picture URL;
     * when it is blank the icon URL (getTitle) is used, and nothing loads if both are blank.
     */
    @Override
    public void bindAdView(View view, Object data) {
        if (view instanceof ImageView && data instanceof AdInfo) {
            AdInfo info = (AdInfo) data;
            String imgUrl = info.getAdId();
            if (imgUrl == null || imgUrl.trim().length() == 0) {
                imgUrl = info.getTitle();
            }
            if (imgUrl != null && imgUrl.trim().length() > 0) {
                Picasso.get().load(imgUrl).into((ImageView) view);
            }
        }
    }
}
