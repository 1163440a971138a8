/*
 * Checks how the default MessageSender routes events. A service and an activity, built on
 * BaseService and BaseActivity, each receive only the events of their own type, and both receive
 * EventType.any. An event for an unknown type reaches neither. The service runs its events on a
 * thread other than the main one, named after the service, and its Store field is filled by
 * injection when it is created.
 */
package com.core.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EventRoutingTest {

    public static class Store {
    }

    public static class RecordingService extends BaseService {
        @Inject
        Store store;
        /**
         * A list that is safe to use across threads, because events reach the service on its own
         * thread while the test reads them.
         */
        final List<Integer> got = new CopyOnWriteArrayList<>();
        /**
         * volatile, so the test thread sees the thread that the service's worker set.
         */
        volatile Thread thread;

        @Override
        protected void doExecuteEvent(Event event) {
            thread = Thread.currentThread();
            got.add(event.getWhat());
        }

        @Override
        protected void doCreate() {
        }

        @Override
        protected void doDestroy() {
        }
    }

    public static class RecordingActivity extends BaseActivity {
        final List<Integer> got = new CopyOnWriteArrayList<>();

        @Override
        public void executeEvent(Event event) {
            got.add(event.getWhat());
        }
    }

    /**
     * Polls for up to about 2 seconds, in 10 ms steps, until the list reaches the size. On a
     * timeout it returns quietly and leaves the failure to the assertions.
     */
    private static void waitFor(List<Integer> got, int size) throws InterruptedException {
        for (int i = 0; i < 200 && got.size() < size; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void eventReachesOnlyTheReceiversOfItsTypeAndAnyReachesAll() throws Exception {
        ServiceController<RecordingService> serviceController = Robolectric.buildService(RecordingService.class).create();
        ActivityController<RecordingActivity> activityController = Robolectric.buildActivity(RecordingActivity.class).create();
        RecordingService service = serviceController.get();
        RecordingActivity activity = activityController.get();
        assertNotNull(service.store);

        MessageSender sender = BaseApplication.getDefaultMessageSender();
        sender.sendEvent(new Event(new EventType(RecordingService.class.getName()), 5));
        // The activity's type comes from BaseActivity.findLocation rather than from a class name
        // written here.
        sender.sendEvent(new Event(BaseActivity.findLocation(RecordingActivity.class), 7));
        sender.sendEvent(new Event(new EventType("nobody.Listens"), 8));
        sender.sendEvent(new Event(EventType.any, 9));
        waitFor(service.got, 2);
        waitFor(activity.got, 2);
        // The extra wait gives a wrong delivery, such as event 8, time to appear before the exact
        // lists are compared.
        Thread.sleep(50);

        assertEquals(List.of(5, 9), service.got);
        assertEquals(List.of(7, 9), activity.got);
        assertNotSame(Looper.getMainLooper().getThread(), service.thread);
        // The worker thread's name contains the service class's simple name.
        assertTrue(service.thread.getName().contains("RecordingService"));
        activityController.destroy();
        serviceController.destroy();
    }
}
