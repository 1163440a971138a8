/*
 * Checks that EventBus delivers by topic. Two subscribers are registered, two messages go to the
 * topic named after ShelfSubscriber's class and one to a topic nobody listens on. After the main
 * looper runs what was queued, only the shelf subscriber has recorded them, in posting order.
 */
package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /**
     * Static lists, because the bus calls onMessage on the instances it was given and the test
     * reads the results from outside them.
     */
    static final List<Integer> shelfGot = new ArrayList<>();
    static final List<Integer> readerGot = new ArrayList<>();

    public static class ShelfSubscriber implements EventSubscriber {
        @Override
        public void onMessage(Message msg) {
            shelfGot.add(msg.what);
        }
    }

    public static class ReaderSubscriber implements EventSubscriber {
        @Override
        public void onMessage(Message msg) {
            readerGot.add(msg.what);
        }
    }

    @Test
    public void postedMessageReachesOnlyTheSubscriberOfItsTopic() {
        EventBus bus = EventBus.getInstance();
        bus.register(new ShelfSubscriber());
        bus.register(new ReaderSubscriber());

        Message first = Message.obtain();
        first.what = 7;
        // The topic name is the subscriber's fully qualified class name, which is what routes the
        // message to ShelfSubscriber.
        bus.post(new EventTopic(ShelfSubscriber.class.getName()), first);
        Message second = Message.obtain();
        second.what = 8;
        bus.post(new EventTopic(ShelfSubscriber.class.getName()), second);
        // A topic without a subscriber must reach no one and must not fail.
        bus.post(new EventTopic("nobody.Listens"), Message.obtain());
        // Posting only queues work on the main looper; nothing is recorded until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(7, 8), shelfGot);
        assertTrue(readerGot.isEmpty());
    }
}
