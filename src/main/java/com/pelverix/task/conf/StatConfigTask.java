/*
 * Binds only the "stat" section key to ConfigInfoLoadTask and keeps isOpened false; apply is not
 * overridden here.
 */
package com.pelverix.task.conf;

import com.pelverix.base.SupperApplication;
import com.pelverix.task.ConfigInfoLoadTask;

/**
 * 统计上报的配置（/config 的 "stat" 一节：每批条数、最多保留条数、是否保存），并入 UploadConfig
 */
public class StatConfigTask extends ConfigInfoLoadTask {

    public StatConfigTask() {
        super(SupperApplication.getInstance(), "stat");
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
