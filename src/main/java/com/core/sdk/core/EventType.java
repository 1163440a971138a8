/*
 * Wraps a name in a URI with a fixed scheme prefix. equals, hashCode and toString all use only
 * that URI, so instances work as map keys.
 */
package com.core.sdk.core;

/**
 * 事件的接收位置，由名字（通常是接收者的类名）决定；同名的两个实例 uri 相同
 */
public class EventType {

    private static final String SCHEME = "event://";

    /**
     * 广播：发往所有接收者
     */
    public static final EventType any = new EventType("*");

    private final String uri;

    public EventType(String name) {
        this.uri = SCHEME + name;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so null and non-EventType objects are never equal.
        return o instanceof EventType && uri.equals(((EventType) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
