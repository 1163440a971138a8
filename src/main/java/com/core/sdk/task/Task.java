/*
 * Base for background jobs. TaskManager.submit calls created() and then run() on a pool thread,
 * and run calls execute and reports the outcome. Every notification goes through deliver, which
 * posts to a main-looper handler, so callbacks arrive on the UI thread in posting order. They are
 * skipped when there is no callback or it reports isDisabled at delivery time. Cancellation is
 * only a flag checked before and after execute; execute itself is not interrupted and can poll
 * isCanceled.
 */
package com.core.sdk.task;

/**
 * 后台任务：{@link #execute()} 在工作线程上运行，结果经 {@link TaskCallback} 在UI线程上送回
 */
public abstract class Task<T> {

    public enum TaskStatus {
        waiting, running, success, failed, canceled
    }

    public static class TaskProgress {
        private final long current;
        private final long total;

        public TaskProgress(long current, long total) {
            this.current = current;
            this.total = total;
        }

        public long getCurrent() {
            return current;
        }

        public long getTotal() {
            return total;
        }
    }

    private final String id;
    private final TaskCallback<T> callback;
    /**
     * volatile because it is written on the pool thread and read through getStatus from any
     * thread.
     */
    private volatile TaskStatus status = TaskStatus.waiting;
    private volatile boolean canceled = false;

    protected Task(String id, TaskCallback<T> callback) {
        this.id = id;
        this.callback = callback;
    }

    public String getId() {
        return id;
    }

    public TaskStatus getStatus() {
        return status;
    }

    /**
     * Only sets the flag. If execute is already running, it still finishes, its result is
     * discarded and onCanceled is reported instead.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * 工作线程上执行
     */
    protected abstract T execute() throws Exception;

    /**
     * No range checks: publishProgress(50, 200) simply delivers onProgressUpdate with current 50
     * and total 200.
     */
    protected void publishProgress(long current, long total) {
        final TaskProgress progress = new TaskProgress(current, total);
        deliver(new Delivery<T>() {
            @Override
            void to(TaskCallback<T> cb) {
                cb.onProgressUpdate(id, progress);
            }
        });
    }

    final void created() {
        deliver(new Delivery<T>() {
            @Override
            void to(TaskCallback<T> cb) {
                cb.onCreated(Task.this);
            }
        });
    }

    /**
     * 由 TaskManager 在工作线程上调用
     */
    final void run() {
        // Canceled before start: the status goes from waiting to canceled, and execute is never
        // called.
        if (canceled) {
            finishCanceled();
            return;
        }
        setStatus(TaskStatus.running);
        final T result;
        try {
            result = execute();
        } catch (final Throwable e) {
            setStatus(TaskStatus.failed);
            deliver(new Delivery<T>() {
                @Override
                void to(TaskCallback<T> cb) {
                    cb.onError(id, e);
                }
            });
            return;
        }
        if (canceled) {
            finishCanceled();
            return;
        }
        // A normal run delivers onStatusChanged(waiting, running), then onStatusChanged(running,
        // success), then onSuccess.
        setStatus(TaskStatus.success);
        deliver(new Delivery<T>() {
            @Override
            void to(TaskCallback<T> cb) {
                cb.onSuccess(id, result);
            }
        });
    }

    private void finishCanceled() {
        setStatus(TaskStatus.canceled);
        deliver(new Delivery<T>() {
            @Override
            void to(TaskCallback<T> cb) {
                cb.onCanceled(id);
            }
        });
    }

    private void setStatus(final TaskStatus newStatus) {
        // The old value is read before the write so the callback receives the exact transition
        // pair.
        final TaskStatus oldStatus = status;
        status = newStatus;
        deliver(new Delivery<T>() {
            @Override
            void to(TaskCallback<T> cb) {
                cb.onStatusChanged(id, Task.this, oldStatus, newStatus);
            }
        });
    }

    private abstract static class Delivery<T> {
        abstract void to(TaskCallback<T> cb);
    }

    private void deliver(final Delivery<T> delivery) {
        if (callback == null) {
            return;
        }
        // A fresh handler is made on each call, but all of them feed the one main looper, so the
        // order of posts is kept.
        TaskManager.getTaskHandler().post(new Runnable() {
            @Override
            public void run() {
                // isDisabled is checked when the runnable runs, not when it is posted, so
                // disabling a callback also suppresses posts already queued.
                if (!callback.isDisabled()) {
                    delivery.to(callback);
                }
            }
        });
    }
}
