/*
 * Polls AccountUtils.isInitialized every 100 milliseconds, at most count times. It then finishes
 * with a null result whether or not the account store became ready.
 */
package com.pelverix.task;

import com.core.sdk.core.BaseApplication;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.AccountUtils;

/**
 * 等账户的本地存储准备好（AccountUtils.init）再做事：子类在 onFinally 里做；最多等 count 次，每次 100 毫秒
 */
public class FinallyTask extends BaseRoboAsyncTask<Void> {

    private final int count;

    public FinallyTask(int count) {
        super(BaseApplication.getAppContext());
        this.count = count;
    }

    @Override
    protected Void run() throws Exception {
        // With count 30 the wait is at most 30 sleeps, about 3 seconds; a count of 0 or less skips
        // waiting.
        for (int i = 0; i < count && !AccountUtils.isInitialized(); i++) {
            Thread.sleep(100);
        }
        return null;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
