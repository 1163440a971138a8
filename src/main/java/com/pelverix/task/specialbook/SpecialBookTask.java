/*
 * Loads shelf data from the local database in the background. It reads every group ordered by
 * creation time, ascending, then the feed entries from GroupDao, then the books of one group. The
 * book list is the task's result, while the group and feed lists are kept for the getters after
 * run finishes.
 */
package com.pelverix.task.specialbook;

import android.content.Context;

import com.google.inject.Inject;
import com.j256.ormlite.dao.Dao;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.DBHelper;
import com.pelverix.db.GroupDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * 从本地数据库读出书架的一个分组：分组里的书（连同养肥区中的，排序时取出，它们的更新信息仍要取），
 * 结果为 List&lt;Book&gt;；同时读出全部分组（getGroupList）与养肥区（getFeedList，也刷新 GroupDao 的内存副本）
 */
public class SpecialBookTask extends BaseRoboAsyncTask<Object> {

    @Inject
    BookDao bookDao;

    @Inject
    GroupDao groupDao;

    @Inject
    DBHelper dbHelper;

    private final BookBag group;

    private List<BookBag> groupList;

    /**
     * Starts as an empty list so getFeedList is not null before run; after run it holds whatever
     * groupDao.queryAll returned.
     */
    private List<BookFeed> feedList = new ArrayList<BookFeed>();

    public SpecialBookTask(Context context, BookBag group) {
        super(context);
        this.group = group;
    }

    @Override
    protected Object run() throws Exception {
        Dao<BookBag, Integer> bagDao = dbHelper.getDao(BookBag.class);
        groupList = bagDao.queryBuilder().orderBy("createTime", true).query();
        feedList = groupDao.queryAll();
        // A null group reads group id 0.
        int groupId = group == null ? 0 : group.getGroupId();
        // Copied into a new ArrayList, so the caller can change the result without touching the
        // list BookDao returned.
        return new ArrayList<Book>(bookDao.getBookListByGroup(groupId));
    }

    /**
     * @return 全部分组，按建立时间
     */
    public List<BookBag> getGroupList() {
        return groupList;
    }

    /**
     * @return 养肥区的全部项，不为null
     */
    public List<BookFeed> getFeedList() {
        return feedList;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
