// Stand-in for the App Annie measurement SDK's TweetyBirdService: starts its usage-measurement
// service. There is no measurement service here, so the start does nothing.
package com.appannie.tbird;

import android.content.Context;

public final class TweetyBirdService {

    private TweetyBirdService() {
    }

    public static void start(Context context) {
    }
}
