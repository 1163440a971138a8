/*
 * Binds only the "device" section key to ConfigInfoLoadTask and keeps isOpened false; apply is not
 * overridden here.
 */
package com.pelverix.task.conf;

import com.pelverix.base.SupperApplication;
import com.pelverix.task.ConfigInfoLoadTask;

/**
 * 按本机（渠道）下发的配置（/config 的 "device" 一节，如某渠道关闭SDK广告），并入 UploadConfig。
 * 启动时排在其它配置之后，它的项优先。
 */
public class DeviceConfigTask extends ConfigInfoLoadTask {

    public DeviceConfigTask() {
        super(SupperApplication.getInstance(), "device");
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
