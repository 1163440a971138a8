// Stand-in for the WeChat open SDK's IWXAPI: talks to the WeChat app.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** False when the request could not be handed to WeChat. */
    boolean sendReq(BaseReq req);

    /** Reads WeChat's answer from the intent WeChat started the app's entry activity with. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
