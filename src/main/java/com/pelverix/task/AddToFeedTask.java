/*
 * Saves or updates one BookFeed through GroupDao and returns true; a failing save throws from run
 * rather than returning false.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookFeed;

/**
 * 把一本书放进养肥区，结果为是否存下（Boolean）
 */
public class AddToFeedTask extends BaseRoboAsyncTask<Object> {

    @Inject
    GroupDao groupDao;

    private final BookFeed feed;

    public AddToFeedTask(Context context, BookFeed feed) {
        super(context);
        this.feed = feed;
    }

    @Override
    protected Object run() throws Exception {
        groupDao.saveOrUpdate(feed);
        return true;
    }
}
