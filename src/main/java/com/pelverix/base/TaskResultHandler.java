/*
 * Callback set for a task producing T, with start, success, error and finally hooks.
 */
package com.pelverix.base;

/**
 * 任务结果处理器，由 BaseRoboAsyncTask 在各阶段调用
 */
public interface TaskResultHandler<T> {

    void onStart();

    void onSuccess(T result);

    void onError(Exception e);

    void onFinally();
}
