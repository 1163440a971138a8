// Stand-in for the Umeng analytics SDK's MobclickAgent: page and event statistics sent to the
// analytics service. There is no such service here, so nothing is collected or sent.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public final class MobclickAgent {

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
    }

    public enum PageMode {
        AUTO
    }
}
