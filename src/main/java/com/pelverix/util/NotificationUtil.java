/*
 * Posts one auto-cancelling notification that uses the app's icon. On API 26 and later, the
 * channel with a fixed id is created on every call and named with that notification's title.
 */
package com.pelverix.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * 通知栏消息
 */
public class NotificationUtil {

    private static final String CHANNEL_ID = "app_notice";

    public static void showNotification(Context context, String title, String text, PendingIntent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating an existing channel again keeps its importance but updates its name, so the
            // channel name follows the latest title.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(intent)
                .setAutoCancel(true);
        // The id is the low 16 bits of the clock (0..65535); for example, 1000000 ms gives 16960.
        // Ids repeat every 65,536 ms, and a repeated id replaces the older notification that had
        // it.
        nm.notify((int) (System.currentTimeMillis() & 0xffff), builder.build());
    }
}
