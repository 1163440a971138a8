/*
 * Base for adapters whose loaded ads of type T are cached by image URL beside a queue of AdInfos
 * waiting to be handed out. The ad id may be a '#'-joined list, and its first entry is used.
 * recycle empties both stores, while ids and context stay.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.content.Context;

import com.ads.mediation.AdInfo;
import com.ads.mediation.AdMeta;
import com.ads.mediation.AdPlatform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class TtAdvertBase<T> extends BaseAdvert {

    protected final Map<String, T> cache = new HashMap<>(); // key - image url, value - ad

    protected final Queue<AdInfo> pendingAds = new LinkedBlockingQueue<>();

    protected final String appId;
    protected final String adId;

    protected final Context context;

    /**
     * Stays null unless the ad id holds '#'; then it has every id in order.
     */
    protected List<String> idList;

    TtAdvertBase(Activity activity, String appId, String adId) {
        this.appId = appId;
        // "a#b" gives idList [a, b] and adId "a"; a null adId throws here.
        if (adId.contains("#")) {
            idList = splitHashList(adId);
            this.adId = idList.get(0);
        } else {
            this.adId = adId;
        }
        // Keeps the application context, not the activity, for the adapter's whole life.
        this.context = getAppContext(activity);
    }

    public final Context getContext() {
        return context;
    }

    @Override
    public final AdPlatform getPlatform() {
        return AdPlatform.tt;
    }

    @Override
    public void recycle() {
        super.recycle();

        // idList and context are kept, so the same ids serve the next load.
        cache.clear();
        pendingAds.clear();
    }


    @Override
    public AdMeta getMeta() {
        AdMeta ret = new AdMeta();
        ret.setKey(appId);
        ret.setValue(adId);
        return ret;
    }
}
