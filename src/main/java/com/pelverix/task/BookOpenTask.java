/*
 * Reads the saved reading record for one book through the injected ReadRecordDao and returns it,
 * or null when the book has none. When a record exists, it is first pushed into the cache held by
 * ReadRecordAllListLoadTask; isOpened answers false.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;

/**
 * 书要打开了：把它存着的阅读记录放进阅读记录的缓存（阅读界面没有当前页时按它显示进度）
 */
public class BookOpenTask extends BaseRoboAsyncTask<Object> {

    @Inject
    ReadRecordDao readRecordDao;

    private final String bookId;

    public BookOpenTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Object run() throws Exception {
        ReadRecord record = readRecordDao.getReadRecord(bookId);
        if (record != null) {
            ReadRecordAllListLoadTask.updateRecord(bookId, record);
        }
        return record;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
