// Stand-in for the Umeng share SDK's Config: global share settings.
package com.umeng.socialize;

public final class Config {

    /** Whether sharing to a platform whose app is missing sends the user to the app store. */
    public static boolean isJumptoAppStore;

    private Config() {
    }
}
