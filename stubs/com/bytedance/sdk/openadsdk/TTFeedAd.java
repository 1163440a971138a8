// Stand-in for the ByteDance ad SDK's TTFeedAd: one loaded feed ad, which the app lays out in its
// own views. The stand-in's ads are plain: a title, a description and one picture (also used as
// the icon); they open a landing page, so none is a download. registerViewForInteraction hands the
// app's view to the ad: the first time the view is on screen the listener gets onAdShow, a tap on
// it gets onAdClicked.
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public interface TTFeedAd {

    String getTitle();

    String getDescription();

    TTImage getIcon();

    List<TTImage> getImageList();

    /** One of TTAdConstant's INTERACTION_TYPE_* values. */
    int getInteractionType();

    void registerViewForInteraction(ViewGroup container, View clickView, AdInteractionListener listener);

    interface AdInteractionListener {
        void onAdClicked(View view, TTFeedAd ad);

        void onAdShow(TTFeedAd ad);
    }
}
