// Stand-in for the ByteDance ad SDK's TTAdNative: loads ads. It talks to no ad server: a request
// with the app id and code id set is answered on the main looper with plain ads - a splash ad
// (TTSplashAd), the asked number of feed ads (TTFeedAd, each with a picture drawn into the app's
// cache folder) or a reward video (TTRewardVideoAd); one with an id missing gets onError, as the
// SDK answers a bad placement. The answer comes at once, so the splash timeout never passes.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TTAdNative {

    /** The SDK's code for a bad code id. */
    private static final int ERROR_CODE_ID = 40006;

    private final Context context;
    private final String appId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int loaded;

    TTAdNative(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    private boolean badRequest(AdSlot slot) {
        return TextUtils.isEmpty(appId) || slot == null || TextUtils.isEmpty(slot.codeId);
    }

    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMs) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (badRequest(slot)) {
                    listener.onError(ERROR_CODE_ID, "app id or code id is empty");
                    return;
                }
                listener.onSplashAdLoad(new TTSplashAd(context, slot.imageWidth, slot.imageHeight));
            }
        });
    }

    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (badRequest(slot)) {
                    listener.onError(ERROR_CODE_ID, "app id or code id is empty");
                    return;
                }
                List<TTFeedAd> ads = new ArrayList<>();
                for (int i = 0; i < slot.adCount; i++) {
                    String title = "Ad " + (++loaded);
                    ads.add(new FeedAd(title, drawPicture(slot.codeId + "_" + loaded, title)));
                }
                listener.onFeedAdLoad(ads);
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (badRequest(slot)) {
                    listener.onError(ERROR_CODE_ID, "app id or code id is empty");
                    return;
                }
                listener.onRewardVideoAdLoad(new TTRewardVideoAd());
            }
        });
    }

    /** Draws the ad's picture (its title on grey) once and gives its file URI; null if it can't be written. */
    private String drawPicture(String name, String title) {
        File file = new File(context.getCacheDir(), "tt_ad_" + Math.abs(name.hashCode()) + ".png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.LTGRAY);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(64);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, 300, 170, paint);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                return null;
            }
        }
        return Uri.fromFile(file).toString();
    }

    private static final class FeedAd implements TTFeedAd {

        private final String title;
        private final TTImage image;
        private boolean shown;

        FeedAd(String title, String imageUrl) {
            this.title = title;
            this.image = new TTImage(imageUrl);
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDescription() {
            return "Advertisement";
        }

        @Override
        public TTImage getIcon() {
            return image;
        }

        @Override
        public List<TTImage> getImageList() {
            return Collections.singletonList(image);
        }

        @Override
        public int getInteractionType() {
            return TTAdConstant.INTERACTION_TYPE_LANDING_PAGE;
        }

        @Override
        public void registerViewForInteraction(final ViewGroup container, View clickView, final AdInteractionListener listener) {
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClicked(v, FeedAd.this);
                }
            });
            // View.post runs once the view is attached, that is when the ad is on screen.
            container.post(new Runnable() {
                @Override
                public void run() {
                    if (!shown) {
                        shown = true;
                        listener.onAdShow(FeedAd.this);
                    }
                }
            });
        }
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }
}
