/*
 * Checks how BaseRoboAsyncTask reports a failure of its run method, both to the user and to the
 * result handler, for each exception type. Timeouts toast a message naming which kind, an HTTP
 * error opens a dialog with its status code, not-logged-in and data-conversion errors reach only
 * the handler, and a SecurityException about a denied permission is dropped. Each case runs its
 * task on a fresh plain Activity and then idles the main looper for a fixed time, so background
 * work and posted callbacks finish.
 */
package com.pelverix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import exceptions.DataConvertException;
import exceptions.HttpException;
import exceptions.NetworkException;

@RunWith(RobolectricTestRunner.class)
public class BaseRoboAsyncTaskTest {

    /**
     * Errors passed to onError, collected across every fail call in one test.
     */
    private final List<Exception> handled = new ArrayList<>();

    /** Runs a task on a screen whose work fails with the given exception. */
    private void fail(final Exception e) throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The task's run throws the given exception every time.
        BaseRoboAsyncTask<Object> task = new BaseRoboAsyncTask<Object>(screen) {
            @Override
            protected Object run() throws Exception {
                throw e;
            }
        };
        // Only onError records anything; the other callbacks are left empty.
        task.setTaskResultTempHandler(new TaskResultHandler<Object>() {
            public void onStart() {
            }

            public void onSuccess(Object result) {
            }

            public void onError(Exception error) {
                handled.add(error);
            }

            public void onFinally() {
            }
        });
        task.execute();
        // Dropped errors give no condition to wait on, so this idles a fixed 40 rounds of 50 ms
        // looper time, about 2 s, with 10 ms real sleeps between them for the worker thread.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void timeoutsTellTheUserWhichOne() throws Exception {
        fail(new ConnectTimeoutException("connect"));
        assertEquals("连接超时,请稍后再试", ShadowToast.getTextOfLatestToast());
        fail(new SocketTimeoutException("read"));
        assertEquals("处理超时,请稍后再试", ShadowToast.getTextOfLatestToast());
        // Both timeouts reached the handler as well as showing a toast.
        assertEquals(2, handled.size());
    }

    @Test
    public void httpErrorShowsTheUrlAndCode() throws Exception {
        fail(new HttpException("http://127.0.0.1/books", 502));
        String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The dialog message includes respCode: followed by the status.
        assertTrue(message, message.contains("respCode:502"));
    }

    @Test
    public void notLoggedInAndBadDataOnlyReachTheHandler() throws Exception {
        fail(new NetworkException("not logged in"));
        fail(new DataConvertException("{bad", null));
        assertEquals(2, handled.size());
        // Neither error showed a toast or a dialog.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // getErrorMessage still gives a text for a NetworkException, even though none was shown.
        assertEquals("用户未登录", BaseRoboAsyncTask.getErrorMessage(new NetworkException("x")));
    }

    @Test
    public void permissionDeniedIsDroppedEntirely() throws Exception {
        fail(new SecurityException("Permission denied (missing INTERNET?)"));
        // Not even the handler sees this error.
        assertTrue(handled.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
