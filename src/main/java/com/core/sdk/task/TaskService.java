/*
 * A service that allows no binding, and the place that decides the task pool size.
 */
package com.core.sdk.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台任务服务（应用启动时启动），并给出任务线程池的大小
 */
public class TaskService extends Service {

    /**
     * 任务线程池的核心线程数
     */
    public static int getCorePoolSize() {
        // Clamps the processor count to 2..4: one core gives 2, three give 3, eight give 4.
        return Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
