/*
 * Runs submitted tasks on one shared background thread, so they run one at a time in submit order.
 */
package com.pelverix.task.conf;

import com.pelverix.base.BaseRoboAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 启动时的任务：在一个后台线程上按提交顺序一个接一个运行（回调仍在UI线程）
 */
public class TaskRunner {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named POOL-CONF#1, #2 and so on; a new one is made only if the previous
            // thread ends.
            return new Thread(r, "POOL-CONF#" + counter.getAndIncrement());
        }
    });

    public static void submit(BaseRoboAsyncTask<?> task) {
        // The executor must be set before execute so that run lands on this thread.
        task.executor(executor);
        task.execute();
    }
}
