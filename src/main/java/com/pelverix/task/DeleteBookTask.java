/*
 * Deletes shelf groups and books in one pass, starting with the directly given book ids. For each
 * valid group, it either adds the group's books to that list or moves them to the root group 0,
 * and then deletes the group row. The collected ids are then removed from the book table, the
 * extra info, the GroupDao entries and the read records. Group ids that are null or at most 0 are
 * skipped, so this task never deletes the root.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.j256.ormlite.dao.Dao;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.db.DBHelper;
import com.pelverix.db.GroupDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;

import java.util.ArrayList;
import java.util.List;

/**
 * 删除书架上的分组与书：分组里的书在 deleteGroupBooks 为true时一起删掉，否则放回书架根目录；
 * 删书时一并删去它的阅读记录、附加信息与养肥区的项
 */
public class DeleteBookTask extends BaseRoboAsyncTask<Void> {

    @Inject
    BookDao bookDao;

    @Inject
    GroupDao groupDao;

    @Inject
    DBHelper dbHelper;

    private final List<Integer> groupIds;

    private final List<String> bookIds;

    private final boolean deleteGroupBooks;

    public DeleteBookTask(Context context, List<Integer> groupIds, List<String> bookIds, boolean deleteGroupBooks) {
        super(context);
        this.groupIds = groupIds;
        this.bookIds = bookIds;
        this.deleteGroupBooks = deleteGroupBooks;
    }

    @Override
    protected Void run() throws Exception {
        List<String> toDelete = new ArrayList<String>();
        if (bookIds != null) {
            toDelete.addAll(bookIds);
        }
        if (groupIds != null && !groupIds.isEmpty()) {
            Dao<BookBag, Integer> bagDao = dbHelper.getDao(BookBag.class);
            for (Integer gid : groupIds) {
                if (gid == null || gid <= 0) {
                    continue;
                }
                List<String> inGroup = new ArrayList<String>();
                for (Book b : bookDao.getBookListByGroup(gid)) {
                    inGroup.add(b.getBookID());
                }
                if (deleteGroupBooks) {
                    toDelete.addAll(inGroup);
                } else {
                    // The books are moved to the root before the group row is deleted.
                    bookDao.moveBooks(inGroup, 0);
                }
                bagDao.deleteById(gid);
            }
        }
        // Nothing is deleted when no ids were collected, for example when only groups were removed
        // with deleteGroupBooks false.
        if (!toDelete.isEmpty()) {
            bookDao.deleteBooks(toDelete);
            BookExtraInfoDao.deleteByIds(toDelete);
            // GroupDao entries and read records are removed one book id at a time.
            for (String id : toDelete) {
                groupDao.deleteById(id);
                ReadRecordDao.getReadRecordDao().deleteReadRecord(id);
            }
        }
        return null;
    }
}
