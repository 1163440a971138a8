/*
 * Sends the book, the video's uuid and the wanted chapter IDs to PayService and records the IDs it
 * returns as bought. It returns true when at least one chapter was unlocked.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.task.online.LoadBuyedMapTask;

import java.util.List;

import services.PayService;

/**
 * 看完激励视频后解锁章节（服务器 /unlock/chapters，每次视频的 uuid 只认一次），结果为 Boolean
 */
public class UnlockChaptersTask extends BaseRoboAsyncTask<Object> {

    private final String bookId;

    private final String uuid;

    private final List<String> chapterIds;

    /**
     * run sets this on the worker thread and the getters read it. It is null until run finishes,
     * so until then the getters report 0 and null.
     */
    private volatile List<String> unlocked;

    public UnlockChaptersTask(Context context, String bookId, String uuid, List<String> chapterIds) {
        super(context);
        this.bookId = bookId;
        this.uuid = uuid;
        this.chapterIds = chapterIds;
    }

    @Override
    protected Object run() throws Exception {
        unlocked = new PayService().unlockChapters(bookId, uuid, chapterIds);
        // addBought ignores an empty list, so nothing is recorded when no chapter was unlocked.
        LoadBuyedMapTask.addBought(bookId, unlocked);
        return !unlocked.isEmpty();
    }

    /**
     * @return 解锁了的章数
     */
    public int getUnlockedCount() {
        return unlocked != null ? unlocked.size() : 0;
    }

    /**
     * @return 解锁的第一章的id，没有时为null
     */
    public String getFirstChapterId() {
        return unlocked != null && !unlocked.isEmpty() ? unlocked.get(0) : null;
    }
}
