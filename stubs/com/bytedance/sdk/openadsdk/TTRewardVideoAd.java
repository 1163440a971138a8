// Stand-in for the ByteDance ad SDK's TTRewardVideoAd: a loaded reward video. showRewardVideoAd
// plays it on a full page over the activity: a plain "Ad" page that "plays" for fifteen seconds.
// The listener gets onAdShow when the page is up, onAdVideoBarClick for a tap on the ad, then
// onVideoComplete and onRewardVerify (the reward is earned by watching to the end; no reward name
// or amount is set on the request, so none comes back) once the time is over, when a close mark
// appears; a tap on it closes the page with onAdClose.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTRewardVideoAd {

    private static final long VIDEO_MS = 15000L;

    private RewardAdInteractionListener listener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        final Dialog page = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(Color.LTGRAY);
        TextView adText = new TextView(activity);
        adText.setText("Ad");
        adText.setTextSize(32);
        adText.setTextColor(Color.DKGRAY);
        adText.setGravity(Gravity.CENTER);
        adText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdVideoBarClick();
                }
            }
        });
        content.addView(adText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final TextView close = new TextView(activity);
        close.setText("×");
        close.setPadding(32, 16, 32, 16);
        close.setVisibility(View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.dismiss();
            }
        });
        content.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        page.setContentView(content);
        page.setCancelable(false);
        page.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (listener != null) {
                    listener.onAdShow();
                }
            }
        });
        page.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        });
        page.show();
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoComplete();
                    listener.onRewardVerify(true, 0, null);
                }
                close.setVisibility(View.VISIBLE);
            }
        }, VIDEO_MS);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);
    }
}
