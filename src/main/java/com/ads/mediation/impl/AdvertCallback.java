/*
 * Declares the four events an ad reports: loaded, failed, clicked and closed.
 */
package com.ads.mediation.impl;

public interface AdvertCallback {

    void onAdLoaded(Object param);

    void onAdFailed(String msg);

    void onAdClicked(Object param);

    void onAdClosed();
}
