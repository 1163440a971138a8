/*
 * Moves books at the shelf root (group 0) whose source is "6" or "7" into a group created for
 * them, retrying the whole step up to tries times. run returns the result of the first attempt
 * that does not throw, and after every attempt has failed it throws the last exception. importId
 * is created once and kept across attempts, so a retry reuses a group made by an earlier failed
 * attempt.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.j256.ormlite.dao.Dao;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.DBHelper;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;

import java.util.ArrayList;
import java.util.List;

/**
 * 把内置书（来源 6、7）归入一个“内置书籍”分组；最多试 tries 次。结果为是否有书归入，分组id由 getImportId 给出
 */
public class BuiltInImportTask extends BaseRoboAsyncTask<Boolean> {

    @Inject
    BookDao bookDao;

    @Inject
    DBHelper dbHelper;

    private final int tries;

    private volatile Integer importId = null;

    public BuiltInImportTask(Context context, int tries) {
        super(context);
        this.tries = tries;
    }

    /**
     * @return 归入的分组id，还没建时为null
     */
    public Integer getImportId() {
        return importId;
    }

    @Override
    protected Boolean run() throws Exception {
        Exception last = null;
        // A tries value of 0 or less still gives one attempt.
        for (int i = 0; i < Math.max(1, tries); i++) {
            try {
                return importOnce();
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }

    private boolean importOnce() throws Exception {
        List<String> ids = new ArrayList<String>();
        for (Book b : bookDao.getBookListByGroup(0)) {
            String source = b.getFromSource();
            if ("6".equals(source) || "7".equals(source)) {
                ids.add(b.getBookID());
            }
        }
        // The group is created only once; later attempts and calls to getImportId see the same id.
        if (importId == null) {
            Dao<BookBag, Integer> dao = dbHelper.getDao(BookBag.class);
            BookBag bag = new BookBag("内置书籍");
            bag.setCreateTime(System.currentTimeMillis());
            dao.create(bag);
            importId = bag.getGroupId();
        }
        // True only when the move reports at least one book. The group is created even when no
        // book matches.
        return bookDao.moveBooks(ids, importId) > 0;
    }
}
