// Stand-in for the RePlugin plugin host's PMF: gives the host Application's context.
package com.qihoo360.loader2;

import android.app.Application;
import android.content.Context;

public final class PMF {

    private static volatile Application application;

    private PMF() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Context getApplicationContext() {
        return application;
    }
}
