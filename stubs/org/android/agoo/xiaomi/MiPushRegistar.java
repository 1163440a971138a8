// Stand-in for the Umeng (agoo) Xiaomi push channel's MiPushRegistar: on Xiaomi devices it
// registers with the vendor's push service, whose token goes to the push service and whose
// messages reach the app through PushAgent's handlers. There is no vendor service here, so the
// registration does nothing.
package org.android.agoo.xiaomi;

import android.content.Context;

public final class MiPushRegistar {

    private MiPushRegistar() {
    }

    public static void register(Context context, String appId, String appKey) {
    }
}
