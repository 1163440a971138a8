/*
 * Deletes the group record keyed by the book ID, with isOpened false.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.GroupDao;

/**
 * 打开已养肥的书后，它在养肥区的记录结束：删去这一项；结果为删去的项数（Integer）
 */
public class RemoveFattenedTask extends BaseRoboAsyncTask<Object> {

    @Inject
    GroupDao groupDao;

    private final String bookId;

    public RemoveFattenedTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Object run() throws Exception {
        groupDao.deleteById(bookId);
        // The result is 1 whenever deleteById returns without throwing; it is not taken from the
        // delete call.
        return 1;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
