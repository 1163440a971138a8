// Stand-in for the ColorOS push SDK's PushService: the service the system's push service starts to
// hand the app a message. Started with the extras "type" ("app", "command" or "spt") and "content",
// it passes the message to the matching processMessage, which the app's subclass overrides; the
// base methods do nothing.
package com.coloros.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import message.AppMessage;
import message.CommandMessage;
import message.SptDataMessage;

public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String type = intent.getStringExtra("type");
            String content = intent.getStringExtra("content");
            if ("app".equals(type)) {
                processMessage(this, new AppMessage(content));
            } else if ("command".equals(type)) {
                processMessage(this, new CommandMessage(content));
            } else if ("spt".equals(type)) {
                processMessage(this, new SptDataMessage(content));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, AppMessage message) {
    }

    public void processMessage(Context context, CommandMessage message) {
    }

    public void processMessage(Context context, SptDataMessage message) {
    }
}
