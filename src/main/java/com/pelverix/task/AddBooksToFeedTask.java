/*
 * Saves or updates each given BookFeed through GroupDao and returns the list size as the count.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookFeed;

import java.util.List;

/**
 * 把几本书放进养肥区，结果为放进的本数（Integer）
 */
public class AddBooksToFeedTask extends BaseRoboAsyncTask<Object> {

    @Inject
    GroupDao groupDao;

    private final List<BookFeed> feeds;

    public AddBooksToFeedTask(Context context, List<BookFeed> feeds) {
        super(context);
        this.feeds = feeds;
    }

    @Override
    protected Object run() throws Exception {
        for (BookFeed f : feeds) {
            // A failing save throws out of run and leaves the earlier feeds saved.
            groupDao.saveOrUpdate(f);
        }
        return feeds.size();
    }
}
