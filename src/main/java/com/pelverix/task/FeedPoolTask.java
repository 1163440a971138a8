/*
 * Saves each given book-feed entry through GroupDao.saveOrUpdate, one call per entry in list
 * order, and returns the list size as the result.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookFeed;

import java.util.List;

/**
 * 存下养肥区各项的新状态（如已移出养肥区），结果为存下的项数（Integer）
 */
public class FeedPoolTask extends BaseRoboAsyncTask<Object> {

    @Inject
    GroupDao groupDao;

    private final List<BookFeed> feeds;

    public FeedPoolTask(Context context, List<BookFeed> feeds) {
        super(context);
        this.feeds = feeds;
    }

    @Override
    protected Object run() throws Exception {
        for (BookFeed f : feeds) {
            groupDao.saveOrUpdate(f);
        }
        // The count is the number of entries passed in, not a count of changed rows; an empty list
        // saves nothing and yields 0.
        return feeds.size();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
