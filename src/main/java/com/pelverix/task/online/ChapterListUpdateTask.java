/*
 * Reloads a book's chapter list through OnlineBookOpenTask.loadChapters, which also refreshes the
 * local copy and falls back to it when the server fails.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;

import java.util.List;

/**
 * 在线书有新章节：重新取章节列表，存到本地
 */
public class ChapterListUpdateTask extends BaseRoboAsyncTask<List<Chapter>> {

    private final Book book;

    /**
     * 书架记下的章节更新时间
     */
    private final long lastTime;

    public ChapterListUpdateTask(Context context, Book book, long lastTime) {
        super(context);
        this.book = book;
        this.lastTime = lastTime;
    }

    @Override
    protected List<Chapter> run() throws Exception {
        return OnlineBookOpenTask.loadChapters(book.getBookID());
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
