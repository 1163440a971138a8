/*
 * Answers true when PayService returns at least one bought chapter id for the book and false for
 * an empty list; isOpened answers false.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;

import services.PayService;

/**
 * 当前用户是否买过这本书（有已买的章节）
 */
public class CheckBoughtTask extends BaseRoboAsyncTask<Boolean> {

    private final String bookId;

    public CheckBoughtTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Boolean run() throws Exception {
        return !new PayService().loadBoughtChapterIds(bookId).isEmpty();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
