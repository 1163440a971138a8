/*
 * Carries only an int action code for a service's worker thread, handed over through submitDoWhat.
 */
package com.core.sdk.core;

/**
 * 交给服务工作线程执行的动作
 */
public class DoWhatEvent {

    private final int what;

    public DoWhatEvent(int what) {
        this.what = what;
    }

    public int getWhat() {
        return what;
    }
}
