/*
 * Keeps a list of (uri, receiver) entries and delivers each sent event on one daemon thread, so
 * events are handed over one at a time in send order. A receiver gets an event when its uri equals
 * the event type's uri, or always when the event targets EventType.any. The list is copy-on-write,
 * so registering or unregistering during a delivery leaves the running loop's snapshot untouched.
 */
package com.core.sdk.core;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 默认的事件中心：接收者按 EventType 的 uri 登记，事件在分发线程上依次交给它们
 */
final class EventDispatcher implements MessageSender {

    private static final String TAG = "EventDispatcher";

    interface Receiver {
        void executeEvent(Event event);
    }

    private static final class Entry {
        final String uri;
        final Receiver receiver;

        Entry(String uri, Receiver receiver) {
            this.uri = uri;
            this.receiver = receiver;
        }
    }

    /**
     * Duplicates are allowed: a receiver registered twice under the same type gets each event
     * twice, and unregister removes every entry for it.
     */
    private final CopyOnWriteArrayList<Entry> entries = new CopyOnWriteArrayList<Entry>();

    private final ExecutorService dispatchThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "event-dispatch");
            t.setDaemon(true);
            return t;
        }
    });

    void register(EventType eventType, Receiver receiver) {
        entries.add(new Entry(eventType.getUri(), receiver));
    }

    void unregister(Receiver receiver) {
        for (Entry entry : entries) {
            if (entry.receiver == receiver) {
                // Removing inside the loop is allowed because the CopyOnWriteArrayList iterator
                // walks a snapshot.
                entries.remove(entry);
            }
        }
    }

    @Override
    public void sendEvent(final Event event) {
        // An event or event type that is null is dropped without a log.
        if (event == null || event.getEventType() == null) {
            return;
        }
        dispatchThread.execute(new Runnable() {
            @Override
            public void run() {
                String uri = event.getEventType().getUri();
                boolean broadcast = EventType.any.getUri().equals(uri);
                for (Entry entry : entries) {
                    if (broadcast || entry.uri.equals(uri)) {
                        // Catching here keeps one failing receiver from stopping delivery to the
                        // entries after it.
                        try {
                            entry.receiver.executeEvent(event);
                        } catch (Exception e) {
                            Logger.e(TAG, "executeEvent(),uri=" + entry.uri, e);
                        }
                    }
                }
            }
        });
    }
}
