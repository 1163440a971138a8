/*
 * Eager singleton created when the class loads, so getInstance always returns the same instance
 * without locking.
 */
package com.pelverix.im;

import android.app.Application;

/**
 * 即时消息（IM）。本版不连接IM服务，init不做任何事。
 */
public class ImManager {

    private static final ImManager instance = new ImManager();

    public static ImManager getInstance() {
        return instance;
    }

    public void init(Application application) {
    }
}
