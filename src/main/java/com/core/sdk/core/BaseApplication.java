/*
 * Holds state shared by the app's event code: the static dispatcher that BaseActivity registers
 * with, and the application context set in onCreate. It also keeps a map that wraps plain
 * EventReceivers into dispatcher receivers so they can be unregistered later. When isRecordErrLog
 * returns true, it installs an uncaught-exception logger ahead of the existing handler.
 */
package com.core.sdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 应用基类：默认事件中心、UI线程任务、未捕获异常记录
 */
public class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";

    static final EventDispatcher dispatcher = new EventDispatcher();

    /**
     * This is null until onCreate runs. volatile makes the stored value visible to other threads.
     */
    private static volatile Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        if (isRecordErrLog()) {
            // The current handler is captured before it is replaced, so the new handler can pass
            // the exception on and the usual crash handling still happens after logging.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Logger.e(TAG, "uncaughtException(),thread=" + t.getName(), e);
                    if (previous != null) {
                        previous.uncaughtException(t, e);
                    }
                }
            });
        }
    }

    /**
     * 是否记录未捕获的异常
     */
    protected boolean isRecordErrLog() {
        // Returns false here, so no handler is installed unless a subclass overrides this to
        // return true.
        return false;
    }

    public static MessageSender getDefaultMessageSender() {
        return dispatcher;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public void postRunOnUi(UITask task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Maps each caller's receiver to the wrapper given to the dispatcher, so unregisterReceiver
     * can find the registered wrapper. Lookup uses the receiver's equals and hashCode.
     */
    private static final java.util.Map<EventReceiver, EventDispatcher.Receiver> receivers =
            new java.util.concurrent.ConcurrentHashMap<EventReceiver, EventDispatcher.Receiver>();

    /**
     * 在 eventType 位置登记接收者；同一接收者只登记一次
     */
    public static void registerReceiver(EventType eventType, final EventReceiver receiver) {
        // A receiver that is already registered is ignored even when a different eventType is
        // given, so it stays at its first location.
        if (receivers.containsKey(receiver)) {
            return;
        }
        EventDispatcher.Receiver r = new EventDispatcher.Receiver() {
            @Override
            public void executeEvent(Event event) {
                receiver.executeEvent(event);
            }
        };
        receivers.put(receiver, r);
        dispatcher.register(eventType, r);
    }

    public static void unregisterReceiver(EventReceiver receiver) {
        // Removing a receiver that was never registered returns null, and nothing else happens.
        EventDispatcher.Receiver r = receivers.remove(receiver);
        if (r != null) {
            dispatcher.unregister(r);
        }
    }
}
