/*
 * Runs shelf popups one at a time. submit adds a task to the queue and starts it if nothing is
 * running. next takes the head, marks it running and posts its run to the main looper. finish
 * clears the running task only when it is handed that same task, then starts the next one. A task
 * whose run throws is logged and finished, so one failing popup does not stall the queue.
 */
package scheduler;

import android.os.Handler;
import android.os.Looper;

import com.core.sdk.core.Logger;

import java.util.LinkedList;

/**
 * 书架弹出项的队列：按提交顺序一次运行一个，前一个的弹窗关闭后运行下一个
 */
public class ShelfTaskManager {

    private static final String TAG = "ShelfTaskManager";

    private static final ShelfTaskManager instance = new ShelfTaskManager();

    private final LinkedList<ShelfTask> queue = new LinkedList<ShelfTask>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ShelfTask running;

    public static ShelfTaskManager getInstance() {
        return instance;
    }

    public synchronized void submit(ShelfTask task) {
        // A task that is already queued or already running is ignored, so submitting the same task
        // twice shows it once.
        if (task == null || task == running || queue.contains(task)) {
            return;
        }
        queue.add(task);
        next();
    }

    synchronized void finish(ShelfTask task) {
        if (task == running) {
            running = null;
            next();
        }
    }

    private void next() {
        // running is set before the post, so a second submit made before the posted run executes
        // still sees a busy slot and only queues.
        if (running != null || queue.isEmpty()) {
            return;
        }
        final ShelfTask task = queue.removeFirst();
        running = task;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    Logger.e(TAG, "run(),task=" + task.getClass().getSimpleName(), e);
                    finish(task);
                }
            }
        });
    }
}
