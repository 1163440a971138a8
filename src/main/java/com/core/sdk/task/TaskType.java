/*
 * Kinds of task reported by TaskCallback.getTaskType; download is the only value.
 */
package com.core.sdk.task;

/**
 * 任务种类
 */
public enum TaskType {
    download
}
