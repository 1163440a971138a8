package com.core.sdk.task;

/**
 * The files name TaskManager also as TaskExecutor: one class, this name kept for their calls.
 */
public class TaskExecutor extends TaskManager {
}
