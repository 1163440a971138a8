/*
 * Fetches an online book's chapter list through PayService.loadChapters and returns it unchanged.
 * getBookId lets callers match a result to its book.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;

import services.PayService;

/**
 * 取在线书的章节列表（服务器 /chapter/list）；结果为 List&lt;Chapter&gt;，按章节顺序
 */
public class LoadChapterListTask extends BaseRoboAsyncTask<Object> {

    private final String bookId;

    public LoadChapterListTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }

    @Override
    protected Object run() throws Exception {
        return new PayService().loadChapters(bookId);
    }
}
