/*
 * Runs submitted tasks on a static fixed pool sized by TaskService.getCorePoolSize, with threads
 * named POOL-TASK#1, POOL-TASK#2 and so on. submit posts onCreated before queuing the task, so it
 * comes before any other callback for that task.
 */
package com.core.sdk.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务管理：工作线程池执行任务，UI线程的Handler送回结果
 */
public class TaskManager {

    private static final ExecutorService pool = Executors.newFixedThreadPool(TaskService.getCorePoolSize(),
            new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "POOL-TASK#" + counter.getAndIncrement());
                }
            });

    /**
     * UI线程的Handler
     */
    public static Handler getTaskHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public static <T> void submit(final Task<T> task) {
        // Must come before queuing: run posts from a pool thread and could otherwise reach the
        // main queue before onCreated.
        task.created();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }
}
