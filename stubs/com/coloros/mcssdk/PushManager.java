// Stand-in for the ColorOS push SDK's PushManager: registers the app with the system's push
// service. Push is supported where that service's app (com.coloros.mcs) is installed. There is no
// push service here: register() answers on the main looper with a register id derived from the
// device (Android id), the app (package name) and its app key, or with an error when a key is
// missing; setPushTime() answers the registered callback.
package com.coloros.mcssdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import callback.PushCallback;

public class PushManager {

    private static final String SERVICE_PACKAGE = "com.coloros.mcs";
    private static final PushManager INSTANCE = new PushManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile PushCallback callback;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSupportPush(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void register(final Context context, final String appKey, String appSecret, final PushCallback pushCallback) {
        this.callback = pushCallback;
        final boolean keysSet = !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!keysSet) {
                    pushCallback.onRegister(-1, "app key or app secret is empty");
                    return;
                }
                try {
                    pushCallback.onRegister(0, registerId(context, appKey));
                } catch (Exception e) {
                    pushCallback.onRegister(-1, String.valueOf(e));
                }
            }
        });
    }

    private static String registerId(Context context, String appKey) throws Exception {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (device == null) {
            device = Build.FINGERPRINT;
        }
        byte[] hash = MessageDigest.getInstance("SHA-1")
                .digest((device + "/" + context.getPackageName() + "/" + appKey).getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder("CN_");
        for (byte b : hash) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    /** The days (0 Sunday .. 6) and the hours in which pushes are shown; answered to the registered callback. */
    public void setPushTime(List<Integer> weekDays, int startHour, int startMinute, int endHour, int endMinute) {
        final PushCallback pushCallback = callback;
        if (pushCallback == null) {
            return;
        }
        final String pushTime = String.format(Locale.US, "%s %02d:%02d-%02d:%02d", weekDays, startHour, startMinute, endHour, endMinute);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pushCallback.onSetPushTime(0, pushTime);
            }
        });
    }
}
