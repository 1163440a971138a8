// Stand-in for the Umeng push SDK's PushAgent: registers the device for push and hands delivered
// messages to the app's handlers. There is no push service here: register() answers on the main
// looper with a device token derived from the device (Android id) and the app (package name),
// and a message reaches the app when the push service's part is played by deliver() (a message
// arriving) or open() (its notification tapped), as a test does. Once disabled, messages are
// dropped. The app key and channel are the manifest's UMENG_APPKEY / UMENG_CHANNEL meta-data.
package com.umeng.message;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PushAgent {

    private static PushAgent instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TagManager tagManager = new TagManager();
    private volatile String registrationId = "";
    private volatile boolean enabled = true;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void register(final IUmengRegisterCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    registrationId = deviceToken();
                } catch (Exception e) {
                    callback.onFailure("-1", String.valueOf(e));
                    return;
                }
                callback.onSuccess(registrationId);
            }
        });
    }

    private String deviceToken() throws Exception {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (device == null) {
            device = Build.FINGERPRINT;
        }
        byte[] hash = MessageDigest.getInstance("SHA-1")
                .digest((device + "/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
        StringBuilder token = new StringBuilder();
        for (byte b : hash) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getMessageAppkey() {
        return metaData("UMENG_APPKEY");
    }

    public String getMessageChannel() {
        return metaData("UMENG_CHANNEL");
    }

    private String metaData(String key) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? null : meta.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The check of the push set-up; the stand-in has nothing to check. */
    public void setPushCheck(boolean check) {
    }

    /** Where the SDK finds its notification layouts; the stand-in's notifications use none. */
    public void setResourcePackageName(String packageName) {
    }

    /** The stand-in's notifications sound as the system's default. */
    public void setNotificationPlaySound(int mode) {
    }

    /** The stand-in's notifications are the system's, which keep the system's quiet hours. */
    public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        this.clickHandler = handler;
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    public void disable(final IUmengCallback callback) {
        enabled = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /** A message arrives: it goes to the message handler on the main looper. */
    public void deliver(final UMessage message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    messageHandler.handleMessage(context, message);
                }
            }
        });
    }

    /** The notification of a message is tapped: it goes to the click handler on the main looper. */
    public void open(final UMessage message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                clickHandler.handleMessage(context, message);
            }
        });
    }
}
