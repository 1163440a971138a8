/*
 * Holds one shared instance whose cache directory path init fills in, preferring external cache
 * over internal storage; getCacheDir returns null until init runs.
 */
package com.pelverix.base;

import java.io.File;

/**
 * 应用启动时准备本地目录
 */
public class BaseInit {

    private static final BaseInit instance = new BaseInit();

    private String cacheDir;

    public static BaseInit getInstance() {
        return instance;
    }

    public static void init() {
        File dir = SupperApplication.getInstance().getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, hence the
        // fallback.
        if (dir == null) {
            dir = SupperApplication.getInstance().getCacheDir();
        }
        dir.mkdirs();
        instance.cacheDir = dir.getAbsolutePath();
    }

    public String getCacheDir() {
        return cacheDir;
    }
}
