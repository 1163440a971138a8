/*
 * An event aimed at one EventType with an int code. Both are fixed at construction; data and extra
 * start as null and can be set later.
 */
package com.core.sdk.core;

import java.util.HashMap;

/**
 * 发往某个 {@link EventType} 的事件
 */
public class Event {

    private final EventType eventType;
    private final int what;
    /**
     * Stays null unless setData is called, so receivers must handle a missing payload.
     */
    private Object data;
    private HashMap<String, String> extra;

    public Event(EventType eventType, int what) {
        this.eventType = eventType;
        this.what = what;
    }

    public EventType getEventType() {
        return eventType;
    }

    public int getWhat() {
        return what;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public HashMap<String, String> getExtra() {
        return extra;
    }

    public void setExtra(HashMap<String, String> extra) {
        this.extra = extra;
    }
}
