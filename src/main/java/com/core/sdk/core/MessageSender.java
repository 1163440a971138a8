package com.core.sdk.core;

/**
 * 事件发送者
 */
public interface MessageSender {

    /**
     * 把事件交给登记在其 EventType 下的接收者；{@link EventType#any} 交给所有接收者
     */
    void sendEvent(Event event);
}
