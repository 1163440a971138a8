/*
 * Runs a service's work one item at a time on its own HandlerThread. onCreate starts the thread,
 * registers a receiver under an EventType built from the concrete class name, then calls doCreate.
 * Dispatched events and actions passed to submitDoWhat are both posted to the same handler, so
 * they run in the order they were posted. onDestroy calls doDestroy first, then unregisters and
 * quits the thread. Exceptions from the subclass hooks are logged and not rethrown.
 */
package com.core.sdk.core;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import roboguice.service.RoboService;

/**
 * Service基类：注入@Inject字段（RoboService），事件和DoWhat在自己的工作线程上依次执行
 */
public abstract class BaseService extends RoboService implements MessageSender {

    /**
     * Used both as the worker thread's name and as the log tag.
     */
    private final String tag = getClass().getSimpleName();

    private HandlerThread worker;

    private Handler workerHandler;

    private final EventDispatcher.Receiver receiver = new EventDispatcher.Receiver() {
        @Override
        public void executeEvent(final Event event) {
            // post returns at once, so the dispatch thread moves on to other receivers while this
            // service's handler waits its turn on the worker.
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        doExecuteEvent(event);
                    } catch (Exception e) {
                        Logger.e(tag, "doExecuteEvent()", e);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread and handler must exist before registration below, because the receiver uses
        // workerHandler as soon as an event arrives.
        worker = new HandlerThread(tag);
        worker.start();
        workerHandler = new Handler(worker.getLooper());
        // Because the name is the class name, an Event built with new
        // EventType(SomeService.class.getName()) reaches this service.
        BaseApplication.dispatcher.register(new EventType(getClass().getName()), receiver);
        doCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        doDestroy();
        BaseApplication.dispatcher.unregister(receiver);
        // Looper quit ends the loop without running messages still queued, so pending events and
        // actions are dropped.
        worker.quit();
        super.onDestroy();
    }

    protected void submitDoWhat(final DoWhatEvent event) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    doExecuteDoWhat(event);
                } catch (Exception e) {
                    Logger.e(tag, "doExecuteDoWhat()", e);
                }
            }
        });
    }

    /**
     * 工作线程上执行
     */
    protected void doExecuteEvent(Event event) {
    }

    /**
     * 工作线程上执行
     */
    protected void doExecuteDoWhat(DoWhatEvent event) {
    }

    protected abstract void doCreate();

    protected abstract void doDestroy();

    /**
     * 交给默认的事件中心
     */
    @Override
    public void sendEvent(Event event) {
        BaseApplication.getDefaultMessageSender().sendEvent(event);
    }
}
