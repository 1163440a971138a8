/*
 * Returns a fixed drawable id for the book-opening background as the task result. run does no
 * loading, so getBgIndex gives the same id at once.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;

/**
 * 开书动画的背景（阅读页的纸张背景），结果为背景的资源id（Integer）
 */
public class LoadOpenBookBgTask extends BaseRoboAsyncTask<Object> {

    private final int bgIndex = R.drawable.sh_book_open_bg;

    public LoadOpenBookBgTask(Context context) {
        super(context);
    }

    /**
     * @return 背景的资源id
     */
    public int getBgIndex() {
        return bgIndex;
    }

    @Override
    protected Object run() throws Exception {
        return bgIndex;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
