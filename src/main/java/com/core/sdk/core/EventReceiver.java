package com.core.sdk.core;

/**
 * 事件的接收者（Activity以外的，如Fragment），用 {@link BaseApplication#registerReceiver} 登记
 */
public interface EventReceiver {

    /**
     * 收到事件，在分发线程上调用
     */
    void executeEvent(Event event);
}
