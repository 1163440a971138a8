package com.pelverix.task;

import android.content.Context;

/**
 * 加载其它配置（/config 的 "other" 一节），并入 UploadConfig
 */
public class OtherConfigLoadTask extends ConfigInfoLoadTask {

    public OtherConfigLoadTask(Context context) {
        super(context, "other");
    }
}
