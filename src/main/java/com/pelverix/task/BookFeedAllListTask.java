/*
 * Returns whatever GroupDao.queryAll gives, typed as Object, as the result of run; the GroupDao
 * comes from injection, and isOpened answers false.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.GroupDao;

/**
 * 读出养肥区的全部项（List&lt;BookFeed&gt;），同时刷新 GroupDao 的内存副本
 */
public class BookFeedAllListTask extends BaseRoboAsyncTask<Object> {

    @Inject
    GroupDao groupDao;

    public BookFeedAllListTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return groupDao.queryAll();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
