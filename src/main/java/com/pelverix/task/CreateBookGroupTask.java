/*
 * Creates or renames a BookBag group through its ORMLite Dao. With type 2, the stored group with
 * the same id gets the new name, and the new tag if one is given; null is returned when no such
 * group exists. Any other type creates the passed group with the current time as its creation time
 * and moves the listed books into it.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.j256.ormlite.dao.Dao;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.DBHelper;
import com.pelverix.model.BookBag;

import java.util.List;

/**
 * 新建（type 1）或重命名（type 2）分组，新建后把给出的书移入；结果为存好的分组
 */
public class CreateBookGroupTask extends BaseRoboAsyncTask<BookBag> {

    @Inject
    BookDao bookDao;

    @Inject
    DBHelper dbHelper;

    private final BookBag group;

    private final int type;

    private final List<String> bookIdList;

    public CreateBookGroupTask(Context context, BookBag group, int type, List<String> bookIdList) {
        super(context);
        this.group = group;
        this.type = type;
        this.bookIdList = bookIdList;
    }

    /**
     * @return 要移入新分组的书
     */
    public List<String> getBookIdList() {
        return bookIdList;
    }

    @Override
    protected BookBag run() throws Exception {
        Dao<BookBag, Integer> dao = dbHelper.getDao(BookBag.class);
        if (type == 2) {
            BookBag old = dao.queryForId(group.getGroupId());
            if (old == null) {
                return null;
            }
            old.setGroupName(group.getGroupName());
            // A null tag in the request keeps the stored tag.
            if (group.getTagId() != null) {
                old.setTagId(group.getTagId());
            }
            dao.update(old);
            return old;
        }
        group.setCreateTime(System.currentTimeMillis());
        dao.create(group);
        // The move uses the group's id as it stands after create. A null or empty list skips the
        // move.
        if (bookIdList != null && !bookIdList.isEmpty()) {
            bookDao.moveBooks(bookIdList, group.getGroupId());
        }
        return group;
    }
}
