/*
 * Adds event delivery to the injected activity. onCreate registers a receiver on BaseApplication's
 * shared dispatcher, under a location named after the runtime class, and onDestroy unregisters it.
 * Incoming events reach executeEvent on the dispatch thread, so UI work must go through
 * postRunOnUi; sendEvent sends through the application-wide sender.
 */
package com.core.sdk.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import roboguice.activity.RoboFragmentActivity;

/**
 * Activity基类：注入(@Inject/@InjectView)，并接收发往本类位置的事件
 */
public class BaseActivity extends RoboFragmentActivity implements MessageSender {

    /**
     * One fixed receiver per activity means unregister in onDestroy removes exactly the object
     * that onCreate registered.
     */
    private final EventDispatcher.Receiver receiver = new EventDispatcher.Receiver() {
        @Override
        public void executeEvent(Event event) {
            BaseActivity.this.executeEvent(event);
        }
    };

    /**
     * 某个类接收事件的位置
     */
    public static EventType findLocation(Class<?> cls) {
        // The location is the fully qualified class name. getClass() in onCreate gives the runtime
        // class, so a subclass registers under its own name, not BaseActivity's.
        return new EventType(cls.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.dispatcher.register(findLocation(getClass()), receiver);
    }

    @Override
    protected void onDestroy() {
        BaseApplication.dispatcher.unregister(receiver);
        super.onDestroy();
    }

    @Override
    public void sendEvent(Event event) {
        BaseApplication.getDefaultMessageSender().sendEvent(event);
    }

    /**
     * 收到事件，在分发线程上调用；界面操作请用 {@link #postRunOnUi(UITask)}
     */
    public void executeEvent(Event event) {
    }

    public void postRunOnUi(UITask task) {
        // Each call posts to the main thread through a new Handler on the main Looper, whatever
        // thread it is called from.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
