// Stand-in for the GDT ad SDK's NativeAD: loads ad data that the app lays out itself. It talks to
// no ad server: a load with both ids set delivers the asked number of plain ads (NativeADDataRef,
// each with a picture drawn into the app's cache folder) to the listener on the main looper; a
// load with an id missing fails with onNoAD.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.util.AdError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class NativeAD {

    private final Context context;
    private final String appId;
    private final String adId;
    private final NativeAdListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NativeAD(Context context, String appId, String adId, NativeAdListener listener) {
        this.context = context;
        this.appId = appId;
        this.adId = adId;
        this.listener = listener;
    }

    public void loadAD(final int count) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(adId)) {
                    listener.onNoAD(new AdError(NativeExpressAD.ERROR_PARAMS, "appId or adId is empty"));
                    return;
                }
                List<NativeADDataRef> ads = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    String title = "Ad " + i;
                    ads.add(new NativeADDataRef(title, "Advertisement", drawPicture(adId + "_" + i, title)));
                }
                listener.onADLoaded(ads);
            }
        });
    }

    /** Draws the ad's picture (its title on grey) once and gives its file URI; null if it can't be written. */
    private String drawPicture(String name, String title) {
        File file = new File(context.getCacheDir(), "gdt_ad_" + Math.abs(name.hashCode()) + ".png");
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

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(AdError adError);

        void onADStatusChanged(NativeADDataRef ref);

        void onADError(NativeADDataRef ref, AdError adError);
    }
}
