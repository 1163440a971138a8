// Stand-in for the ByteDance ad SDK's TTSplashAd: a loaded splash ad. Its view is a plain full
// page saying "Ad". Once the view is on screen the listener gets onAdShow, a tap gets onAdClicked.
// With the SDK's own countdown (the default) the page also shows "Skip" (onAdSkip) and ends after
// five seconds (onAdTimeOver); setNotAllowSdkCountdown leaves both to the app.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTSplashAd {

    /** The SDK's interaction type of an ad that opens a landing page. */
    private static final int INTERACTION_LANDING_PAGE = 3;
    private static final long SDK_COUNTDOWN_MS = 5000L;

    private final FrameLayout splashView;
    private final TextView skipView;
    private boolean sdkCountdown = true;
    private AdInteractionListener listener;
    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            listener.onAdTimeOver();
        }
    };

    TTSplashAd(Context context, int width, int height) {
        splashView = new FrameLayout(context);
        splashView.setBackgroundColor(Color.LTGRAY);
        splashView.setLayoutParams(new ViewGroup.LayoutParams(
                width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT));
        TextView adText = new TextView(context);
        adText.setText("Ad");
        adText.setTextSize(32);
        adText.setTextColor(Color.DKGRAY);
        adText.setGravity(Gravity.CENTER);
        splashView.addView(adText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(splashView, INTERACTION_LANDING_PAGE);
                }
            }
        });
        skipView = new TextView(context);
        skipView.setText("Skip");
        skipView.setPadding(32, 16, 32, 16);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    splashView.removeCallbacks(timeOver);
                    listener.onAdSkip();
                }
            }
        });
        splashView.addView(skipView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public View getSplashView() {
        return splashView;
    }

    public void setNotAllowSdkCountdown() {
        sdkCountdown = false;
        skipView.setVisibility(View.GONE);
    }

    /** The show is reported when the view is on screen (View.post runs once it is attached). */
    public void setSplashInteractionListener(AdInteractionListener interactionListener) {
        this.listener = interactionListener;
        splashView.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow(splashView, INTERACTION_LANDING_PAGE);
                if (sdkCountdown) {
                    splashView.postDelayed(timeOver, SDK_COUNTDOWN_MS);
                }
            }
        });
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
