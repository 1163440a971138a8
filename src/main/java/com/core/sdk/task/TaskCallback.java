/*
 * Listener for one Task's lifecycle. Task posts every call to the main looper and checks
 * isDisabled before each one, so returning true stops pending and later calls.
 */
package com.core.sdk.task;

/**
 * 任务回调，都在UI线程上调用；isDisabled() 为 true 时不再回调
 */
public interface TaskCallback<T> {

    int getType();

    TaskType getTaskType();

    boolean isDisabled();

    void onCreated(Task task);

    void onStatusChanged(String taskId, Task task, Task.TaskStatus oldStatus, Task.TaskStatus newStatus);

    void onProgressUpdate(String taskId, Task.TaskProgress progress);

    void onSuccess(String taskId, T result);

    void onError(String taskId, Throwable throwable);

    void onCanceled(String taskId);
}
