/*
 * Fans each ad event out to every registered listener in the order they were added. Plain events
 * go to all listeners; the detail events go only to those that also implement AdDetailListener.
 * Load data is always delivered wrapped in an AdListResult.
 */
package com.ads.mediation.impl;

import com.ads.mediation.AdDetailListener;
import com.ads.mediation.AdvertListener;

import java.util.ArrayList;
import java.util.List;

public class ListenerDispatcher implements AdDetailListener {

    private static final String logTag = ListenerDispatcher.class.getSimpleName();

    /**
     * Registration order; duplicates are kept, so a listener added twice hears each event twice.
     */
    private final List<AdvertListener> listeners = new ArrayList<>();

    /**
     * Package-private: adapters get theirs through BaseAdvert's field.
     */
    ListenerDispatcher() {
    }

    public final void addListener(AdvertListener listener) {
        // A null listener is dropped silently.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public final void clearListeners() {
        listeners.clear();
    }

    @Override
    public void onAdLoaded(Object data) {
        if (listeners != null && listeners.size() > 0) {
            for (AdvertListener listener : listeners) {
                // Data that is already an AdListResult passes through; anything else, null
                // included, is wrapped anew for each listener, so no two listeners share a
                // wrapper.
                if (data instanceof AdListResult) {
                    listener.onAdLoaded(data);
                } else {
                    listener.onAdLoaded(AdListResult.create().setData(data));
                }
            }
        }
    }

    @Override
    public void onAdFailed(String msg) {
        if (listeners != null && listeners.size() > 0) {
            for (AdvertListener listener : listeners) {
                // A listener that throws stops delivery to the ones after it.
                listener.onAdFailed(msg);
            }
        }
    }

    @Override
    public void onAdClicked(Object data) {
        if (listeners != null && listeners.size() > 0) {
            for (AdvertListener listener : listeners) {
                listener.onAdClicked(data);
            }
        }
    }

    @Override
    public void onAdClosed() {
        if (listeners != null && listeners.size() > 0) {
            for (AdvertListener listener : listeners) {
                listener.onAdClosed();
            }
        }
    }

    // The detail events go only to the listeners that are AdDetailListeners.

    @Override
    public void onResult(boolean isOversea, int src, String posId) {
        // Listeners that only implement AdvertListener are skipped; an empty list makes this a
        // no-op.
        for (AdvertListener listener : listeners) {
            if (listener instanceof AdDetailListener) {
                ((AdDetailListener) listener).onResult(isOversea, src, posId);
            }
        }
    }

    @Override
    public void onShow() {
        for (AdvertListener listener : listeners) {
            if (listener instanceof AdDetailListener) {
                ((AdDetailListener) listener).onShow();
            }
        }
    }

    @Override
    public void onClose() {
        for (AdvertListener listener : listeners) {
            if (listener instanceof AdDetailListener) {
                ((AdDetailListener) listener).onClose();
            }
        }
    }

    @Override
    public void onFinish(boolean isOversea, int src, String posId) {
        for (AdvertListener listener : listeners) {
            if (listener instanceof AdDetailListener) {
                ((AdDetailListener) listener).onFinish(isOversea, src, posId);
            }
        }
    }
}
