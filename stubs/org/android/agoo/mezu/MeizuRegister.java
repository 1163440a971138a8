// Stand-in for the Umeng (agoo) Meizu push channel's MeizuRegister: on Meizu devices it registers
// with the vendor's push service, whose token goes to the push service and whose messages reach
// the app through PushAgent's handlers. There is no vendor service here, so the registration does
// nothing.
package org.android.agoo.mezu;

import android.content.Context;

public final class MeizuRegister {

    private MeizuRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
    }
}
