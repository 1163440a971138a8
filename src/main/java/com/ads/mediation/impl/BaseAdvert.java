/*
 * Base for ad adapters: it fans events out to listeners through a ListenerDispatcher, keeps a
 * five-second request throttle, holds a restored Bundle, and gives null or no-op defaults for the
 * AdHandle calls. render and bindClick delegate to createAdView and bindAdView, so a subclass can
 * override either level. Static helpers join lists with '#' and split them again.
 */
package com.ads.mediation.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ads.mediation.AdHandle;
import com.ads.mediation.AdInfo;
import com.ads.mediation.AdMeta;
import com.ads.mediation.AdvertListener;
import com.ads.mediation.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseAdvert implements AdHandle {

    protected final ListenerDispatcher listeners = new ListenerDispatcher();

    /**
     * Epoch milliseconds of the last request; 0 means none yet, so the first interval check
     * passes.
     */
    private final AtomicLong requestTime = new AtomicLong(0);
    /**
     * Stays null until restoreState; subclasses read it through getBundle, for example to choose a
     * layout.
     */
    private Bundle bundle;

    public final long getRequestTime() {
        return requestTime.get();
    }

    /**
     * Called right after starting a load so that isRequestIntervalElapsed holds off repeats for
     * five seconds.
     */
    public final void updateRequestTime() {
        requestTime.set(System.currentTimeMillis());
    }

    public final boolean isRequestIntervalElapsed() {
        // With a last request at 10000 ms, a check at 14999 gives false and one at 15000 gives
        // true.
        return (System.currentTimeMillis() - getRequestTime()) >= 5000;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public final void setListener(AdvertListener listener) {
        listeners.addListener(listener);
    }

    public void clearListeners() {
        listeners.clearListeners();
    }

    /**
     * Throws NullPointerException on a null activity, which is what a cleared weak reference
     * passes in.
     */
    public static Context getAppContext(Activity activity) {
        return activity.getApplicationContext();
    }

    public static Context getAppContext(View view) {
        return view.getContext().getApplicationContext();
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Keeps the reference it is given; a later change to that Bundle is seen here too.
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public void destroy() {
    }

    @Override
    public AdInfo getInfo() {
        return null;
    }

    @Override
    public void bindView(View view, Object data) {
    }

    @Override
    public void bindClick(View view, Object data) {
        bindAdView(view, data);
    }

    @Override
    public View render(View view, Object data) {
        return createAdView(view, data);
    }

    /**
     * Gives the view of one ad for render. Adapters that lay out their ads override this; here
     * there is none.
     */
    public View createAdView(View view, Object data) {
        return null;
    }

    /**
     * Fills the view made by createAdView with its ad, for bindClick. Does nothing here.
     */
    public void bindAdView(View view, Object data) {
    }

    @Override
    public AdMeta getMeta() {
        return null;
    }

    /**
     * Sets the action label: download for app ads, details otherwise.
     */
    public final void applyActionText(View targetView, AdInfo adInfo) {
        if (targetView == null || adInfo == null) {
            return;
        }
        try {
            TextView viewById = targetView
                    .findViewById(R.id.iv_adv_look_info);
            if (viewById != null) {
                // Type 1 gets the first label; any other value, 0 included, gets the second.
                String action = (adInfo.getType() == 1) ? "立即下载" :
                        "查看详情";
                viewById.setText(action);
            }

        } catch (Exception e) {
            // A failed lookup or cast is only printed; the label is left as it was.
            e.printStackTrace();
        }
    }

    @Override
    public void recycle() {
        // Only listeners are released here; subclasses call super and then clear their own queues.
        clearListeners();
    }

    /**
     * Joins with '#' between items: ["a","b","c"] gives "a#b#c"; null or empty gives "".
     */
    public static String joinHashList(List<String> urls) {
        if (urls == null || urls.size() == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        try {
            int end = urls.size();
            for (int i = 0; i < end; i++) {
                sb.append(urls.get(i));
                if (i != (end - 1)) {
                    sb.append("#");
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return sb.toString();
    }

    /**
     * Reverses joinHashList: "a#b" gives [a, b]; null or blank gives null, not an empty list.
     * String.split drops trailing empties, so "a#b#" also gives [a, b], and the list is
     * fixed-size.
     */
    public static List<String> splitHashList(String url) {
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        String[] split = url.split("#");
        return Arrays.asList(split);
    }

}
