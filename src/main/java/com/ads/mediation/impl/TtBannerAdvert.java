/*
 * Banner adapter with a fixed 228 by 150 size. render inflates one of two banner layouts, chosen
 * from the restored Bundle, and fills it with fillAdView. bindClick then writes title, description
 * and action label into a view and loads the ad image into it.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.mediation.AdInfo;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.squareup.picasso.Picasso;

public class TtBannerAdvert extends BaseBannerAdvert {


    public TtBannerAdvert(Activity activity,

                          String appId,
                          String adId) {
        super(activity, appId, adId);
    }

    @Override
    protected int getAdWidth() {
        // Fixed width 228, in place of the base class value.
        return 228;
    }

    @Override
    protected int getAdHeight() {
        // Fixed height 150, in place of the base class value.
        return 150;
    }

    @Override
    protected String getLogTag() {
        return TtBannerAdvert.class.getSimpleName();
    }

    @Override
    protected boolean isBannerMode() {
        return true;
    }

    @Override
    public View render(View view, Object data) {
        // Stays null for data that is not an AdInfo.
        ViewGroup rootView = null;
        if (data instanceof AdInfo) {
            AdInfo curInfo = (AdInfo) data;
            Bundle args = getBundle();
            // Only an int of 1 under this key picks the reading layout; a missing Bundle or key
            // (getInt gives 0) picks the normal one.
            if (args != null && args.getInt("KEY_BANNER_READING_TYPE") == 1) {
                rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_adv_for_tt_banner_reading, null);
            } else {
                rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_adv_for_tt_banner_normal, null);
            }
            // May be null when the id is not cached; it is passed to fillAdView as it is.
            TTFeedAd tpl = cache.get(curInfo.getAdId());
            final ViewGroup adRootView = rootView;

            fillAdView(adRootView, tpl, curInfo);
        }
        return rootView;
    }

    @Override
    public void bindClick(View view, Object data) {
        if (data instanceof AdInfo) {
            AdInfo curInfo = (AdInfo) data;
            TTFeedAd tpl = cache.get(curInfo.getAdId());
            // A missing ad is only logged, and the view is left unchanged.
            if (tpl == null) {
                Log.e(getLogTag(), "show(),ad is null");
            } else {
                final ImageView iv = (ImageView) view.findViewById(R.id.iv_main_tt_reading);

                // vTitle and vDesc are used without null checks, so the view must contain these
                // ids.
                TextView vTitle = view.findViewById(R.id.iv_title_tt_reading);
                applyActionText(view, curInfo);
                TextView vDesc = view.findViewById(R.id.iv_adv_desc_tv_tt_reading);

                // The title comes from the image-url field; a null or blank value shows a fixed
                // label, and any other is trimmed.
                String title = curInfo.getImageUrl();
                vTitle.setText((title == null || title.trim().length() <= 0) ? "今日头条" : title.trim());

                final String desc = curInfo.getDesc();

                // A non-blank description is shown untrimmed.
                vDesc.setText((desc == null || desc.trim().length() == 0) ? "今日头条" : desc);

                // The ad id is tried as the image URL first, then the title: id "" and title "u"
                // load "u"; if both are blank, no image is loaded.
                String imgUrl = curInfo.getAdId();
                if (imgUrl == null || imgUrl.trim().length() == 0) {
                    imgUrl = curInfo.getTitle();
                }

                if (imgUrl != null && imgUrl.trim().length() > 0) {
                    Picasso.get().load(imgUrl).into(iv);
                    // Runs after the next layout pass and only logs the image view's size.
                    iv.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(getLogTag(), "show(),width=" + iv.getWidth() + ",height=" + iv.getHeight());
                        }
                    });

                }

            }
        }
    }
}
