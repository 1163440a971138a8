// Stand-in for the Umeng push SDK's UmengNotificationClickHandler: what happens when the user
// taps a push notification (handleMessage, called by PushAgent.open). "go_custom" goes to
// dealWithCustomAction, which does nothing unless the app overrides it; "go_url" opens the URL;
// anything else opens the app.
package com.umeng.message;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    public void handleMessage(Context context, UMessage message) {
        Intent intent;
        if (UMessage.AFTER_OPEN_CUSTOM.equals(message.after_open)) {
            dealWithCustomAction(context, message);
            return;
        } else if (UMessage.AFTER_OPEN_URL.equals(message.after_open)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.url));
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // nothing on the device opens it
            }
        }
    }

    public void dealWithCustomAction(Context context, UMessage message) {
    }
}
