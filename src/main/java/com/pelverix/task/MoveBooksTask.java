/*
 * Moves the listed books into a group, 0 meaning the shelf root, with one BookDao.moveBooks call.
 * Its return value becomes the task result unchanged.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;

import java.util.List;

/**
 * 把书移入分组（0 为书架根目录），结果为移动的本数（Integer）
 */
public class MoveBooksTask extends BaseRoboAsyncTask<Object> {

    @Inject
    BookDao bookDao;

    private final List<String> bookIds;

    private final int groupId;

    public MoveBooksTask(Context context, List<String> bookIds, int groupId) {
        super(context);
        this.bookIds = bookIds;
        this.groupId = groupId;
    }

    @Override
    protected Object run() throws Exception {
        return bookDao.moveBooks(bookIds, groupId);
    }
}
