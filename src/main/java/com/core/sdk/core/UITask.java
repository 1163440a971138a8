/*
 * A Runnable for subclasses that carries an optional Context and a data object, both null with the
 * no-argument constructor. getExtra returns the data only when it is a Bundle; for String data,
 * for example, it returns null.
 */
package com.core.sdk.core;

import android.content.Context;

/**
 * 要在UI线程执行的任务，可带上下文和数据
 */
public abstract class UITask implements Runnable {

    private final Context context;
    private final Object data;

    public UITask() {
        this(null, null);
    }

    public UITask(Context context) {
        this(context, null);
    }

    public UITask(Context context, Object data) {
        this.context = context;
        this.data = data;
    }

    public Context getContext() {
        return context;
    }

    public Object getData() {
        return data;
    }

    /**
     * @return 数据是 Bundle 时的数据，否则为 null
     */
    public android.os.Bundle getExtra() {
        return data instanceof android.os.Bundle ? (android.os.Bundle) data : null;
    }
}
