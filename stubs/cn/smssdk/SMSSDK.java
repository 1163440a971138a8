// Stand-in for the SMS verification SDK's SMSSDK: its start-up with the app key and secret. The
// stand-in sends no SMS, so the start does nothing.
package cn.smssdk;

import android.content.Context;

public final class SMSSDK {

    private SMSSDK() {
    }

    public static void initSDK(Context context, String appKey, String appSecret) {
    }
}
