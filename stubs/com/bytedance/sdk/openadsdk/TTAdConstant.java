// Stand-in for the ByteDance ad SDK's TTAdConstant: what a tap on an ad does.
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {

    /** The tap opens a landing page. */
    public static final int INTERACTION_TYPE_LANDING_PAGE = 3;
    /** The tap downloads an app. */
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;

    private TTAdConstant() {
    }
}
