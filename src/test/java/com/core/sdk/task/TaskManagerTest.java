/*
 * Checks that TaskManager runs a task's execute off the UI thread and reports its outcome to the
 * callback on the UI thread, both for a result and for a thrown exception. EchoTask records the
 * thread it works on and either returns done or throws. runToEnd submits the task, then alternates
 * short sleeps with idling the main looper until a callback has set callbackThread.
 */
package com.core.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    static class Recorder implements TaskCallback<String> {
        /**
         * volatile, because the fields are written by callbacks and read by the test while other
         * threads are involved.
         */
        volatile Thread callbackThread;
        volatile String result;
        volatile Throwable error;

        /**
         * A fixed type of 1, task type download and never disabled; the lifecycle callbacks below
         * are deliberately empty.
         */
        public int getType() {
            return 1;
        }

        public TaskType getTaskType() {
            return TaskType.download;
        }

        public boolean isDisabled() {
            return false;
        }

        public void onCreated(Task task) {
        }

        public void onStatusChanged(String taskId, Task task, Task.TaskStatus oldStatus, Task.TaskStatus newStatus) {
        }

        public void onProgressUpdate(String taskId, Task.TaskProgress progress) {
        }

        public void onSuccess(String taskId, String r) {
            callbackThread = Thread.currentThread();
            // Joins the id and value, so task t1 that returns done gives t1:done.
            result = taskId + ":" + r;
        }

        public void onError(String taskId, Throwable throwable) {
            callbackThread = Thread.currentThread();
            error = throwable;
        }

        public void onCanceled(String taskId) {
        }
    }

    static class EchoTask extends Task<String> {
        final boolean fail;
        volatile Thread workThread;

        EchoTask(String id, boolean fail, Recorder recorder) {
            super(id, recorder);
            this.fail = fail;
        }

        @Override
        protected String execute() throws Exception {
            // Set before any outcome, so the test can compare it with the UI thread after either
            // path.
            workThread = Thread.currentThread();
            if (fail) {
                throw new IllegalStateException("boom");
            }
            return "done";
        }
    }

    private static void runToEnd(EchoTask task, Recorder recorder) throws InterruptedException {
        TaskManager.submit(task);
        // the callback is posted to the UI thread once the work is over
        for (int i = 0; i < 200 && recorder.callbackThread == null; i++) {
            // At most 200 rounds of 10 ms, about 2 seconds, ending early once a callback has
            // arrived.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void taskRunsOffTheUiThreadAndDeliversOnIt() throws Exception {
        Thread ui = Looper.getMainLooper().getThread();
        Recorder ok = new Recorder();
        EchoTask task = new EchoTask("t1", false, ok);
        runToEnd(task, ok);
        assertNotSame(ui, task.workThread);
        assertEquals("t1:done", ok.result);
        assertSame(ui, ok.callbackThread);

        Recorder bad = new Recorder();
        EchoTask failing = new EchoTask("t2", true, bad);
        runToEnd(failing, bad);
        // An exception from execute leaves the task in status failed and hands the same throwable
        // to onError.
        assertEquals(Task.TaskStatus.failed, failing.getStatus());
        assertEquals("boom", bad.error.getMessage());
        assertSame(ui, bad.callbackThread);
    }
}
