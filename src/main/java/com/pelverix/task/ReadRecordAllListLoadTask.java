/*
 * Keeps an in-memory cache of reading records keyed by book id, which findReadRecord and
 * updateRecord use without running a task. Running the task replaces the whole cache with every
 * record from ReadRecordDao and returns how many were read.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 阅读记录的内存缓存（按书id）；作为任务执行时从数据库重新读入全部阅读记录
 */
public class ReadRecordAllListLoadTask extends BaseRoboAsyncTask<Object> {

    private static final Map<String, ReadRecord> records = new ConcurrentHashMap<String, ReadRecord>();

    /**
     * 换上这本书最新的阅读记录
     */
    public static void updateRecord(String bookId, ReadRecord readRecord) {
        // ConcurrentHashMap accepts no null keys or values, so null arguments are ignored.
        if (bookId != null && readRecord != null) {
            records.put(bookId, readRecord);
        }
    }

    public ReadRecordAllListLoadTask(Context context) {
        super(context);
    }

    /**
     * @return 读入的记录数
     */
    @Override
    protected Object run() throws Exception {
        java.util.List<ReadRecord> list = ReadRecordDao.getReadRecordDao().getReadRecordList();
        // The cache is cleared before refilling, so a lookup during the run may miss a record
        // about to be reloaded. A null list leaves the cache empty.
        records.clear();
        if (list != null) {
            for (ReadRecord r : list) {
                records.put(r.getBookId(), r);
            }
        }
        return list == null ? 0 : list.size();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    /**
     * @return 缓存中这本书的阅读记录，没有时为null
     */
    public static ReadRecord findReadRecord(String bookId) {
        return bookId == null ? null : records.get(bookId);
    }
}
