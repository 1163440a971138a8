/*
 * Receives the push SDK's command, app and data messages by overriding the three processMessage
 * overloads of PushService. Each override calls the superclass first, so the SDK's own handling
 * still runs, then logs the message content.
 */
package com.oppo.push;

import android.content.Context;

import com.coloros.mcssdk.PushService;
import com.core.sdk.core.Logger;

import message.AppMessage;
import message.CommandMessage;
import message.SptDataMessage;

/**
 * oppo 消息传递服务
 *
 */
public class OppoPushMessageService extends PushService {

    private static final String TAG=OppoPushMessageService.class.getName();

    @Override
    public void processMessage(Context context, CommandMessage commandMessage) {
        // Logging follows super, so content is logged only if the superclass call returns without
        // throwing.
        super.processMessage(context, commandMessage);
        Logger.e(TAG, "processMessage>>>CommandMessage>>" + commandMessage.getContent());
    }

    @Override
    public void processMessage(Context context, AppMessage appMessage) {
        super.processMessage(context, appMessage);
        Logger.e(TAG, "processMessage>>AppMessage>>>" + appMessage.getContent());
    }

    @Override
    public void processMessage(Context context, SptDataMessage sptDataMessage) {
        super.processMessage(context, sptDataMessage);
        Logger.e(TAG,"processMessage>>SptDataMessage>>>" + sptDataMessage.getContent());
    }
}
