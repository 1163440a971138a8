/*
 * Wraps android.util.Log. e, error and w always log, while i and d log only while the debug flag
 * is on. The flag starts true and changes through setDebug. Messages pass through String.valueOf,
 * so a null message prints as "null".
 */
package com.core.sdk.core;

import android.util.Log;

/**
 * 日志
 * <p>调试开关关闭时只输出 e/w/error 级别</p>
 */
public class Logger {

    /**
     * volatile so that a setDebug call on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean debug = true;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
