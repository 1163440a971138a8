/*
 * Builds a banner view for a feed ad held by the base class. createAdView inflates the layout and
 * registers it with the TTFeedAd stored in feedAdMap under the info's ad id. bindAdView must then
 * get that inflated view, because it finds the layout's child ids to fill the texts, the action
 * label and the image. If feedAdMap has no ad for the id, bindAdView returns without touching the
 * view.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.squareup.picasso.Picasso;

import com.ads.mediation.AdInfo;

public class TtEndAdProvider extends BaseBannerAdvert {

    public TtEndAdProvider(Activity activity, String appId, String posId) {
        super(activity, appId, posId);
    }


    /**
     * The size values are supplied to the base class, which decides how they are used.
     */
    @Override
    protected int getAdWidth() {
        return 600;
    }

    @Override
    protected int getAdHeight() {
        return 90;
    }


    @Override
    protected String getLogTag() {
        return TtEndAdProvider.class.getSimpleName();
    }

    @Override
    public View createAdView(View container, Object tag) {
        if (tag instanceof AdInfo) {
            AdInfo info = (AdInfo) tag;
            // Inflated with a null parent, so the root's XML layout params are not applied until
            // the caller adds the view to a parent.
            ViewGroup adView = (ViewGroup) LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_adv_for_tt_chapter_end, null);
            this.registerAdView(adView, feedAdMap.get(info.getAdId()), info);
            return adView;
        }

        return null;
    }

    @Override
    public void bindAdView(View container, Object tag) {
        if (tag instanceof AdInfo) {
            final AdInfo info = (AdInfo) tag;
            TTFeedAd ad = feedAdMap.get(info.getAdId());

            if (ad == null) {
                Log.e(getLogTag(), "show(),ad is null");
                return;
            }

            final ImageView imageView = container.findViewById(R.id.iv_main_tt_end);
            TextView ivTitleTv = container.findViewById(R.id.iv_title_tt_end);
            ivTitleTv.setText(info.getImageUrl());

            this.applyActionText(container, info);
            TextView ivDescTv = container.findViewById(R.id.iv_adv_desc_tv_tt_end);
            String desc = info.getDesc();
            // A null or blank description shows a fixed default text; otherwise it is trimmed, so
            // "  Sale " shows as "Sale".
            if (desc == null || desc.trim().length() == 0) {
                desc = "今日头条";
            } else {
                desc = desc.trim();
            }
            ivDescTv.setText(desc);
            String icon = info.getAdId();
            // A blank first source falls back to the title, and a blank result skips image
            // loading.
            if (icon == null || icon.trim().length() == 0) {
                icon = info.getTitle();
            }

            if (icon != null && icon.trim().length() > 0) {
                Picasso.get().load(icon).into(imageView);
                // The posted runnable runs after this call returns, so it logs the image view's
                // size from a later pass.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(getLogTag(), "show(),width=" + imageView.getWidth() + ",height=" + imageView.getHeight());
                    }
                });
            }
        }
    }


}
