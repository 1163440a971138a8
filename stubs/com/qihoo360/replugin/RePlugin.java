// Stand-in for the RePlugin plugin host's RePlugin: hooked into the Application's start. The
// stand-in host loads no plugins; it only records the host Application for PMF.
package com.qihoo360.replugin;

import android.app.Application;

import com.qihoo360.loader2.PMF;

public final class RePlugin {

    private RePlugin() {
    }

    public static final class App {

        private App() {
        }

        public static void attachBaseContext(Application app, RePluginConfig config) {
            PMF.init(app);
        }

        public static void onCreate() {
        }
    }
}
