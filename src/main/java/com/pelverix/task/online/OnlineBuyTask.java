/*
 * Buys one chapter with the account balance when the task runs in the background. It then records
 * the chapter as bought locally and keeps the gold spent and the list position, so the caller can
 * read them after success. If the server refuses because the balance is too low, the amount needed
 * is stored before the exception is passed on, so the failure handler can still ask for it.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.BuyResult;

import java.util.Collections;

import services.PayService;

/**
 * 用余额买一章（服务器 /buy/chapter），结果为 BuyResult。余额不足时服务器拒绝，
 * 抛出 FatalException（PayService.NotEnoughGold），getNeedGold 为应付的金币。
 */
public class OnlineBuyTask extends BaseRoboAsyncTask<Object> {

    private final Book book;

    private final String chapterId;

    /**
     * These fields are volatile because run writes them on the worker thread and the getters read
     * them from another thread once the task finishes.
     */
    private volatile int needGold;

    private volatile int costGold;

    private volatile int chapterIndex;

    public OnlineBuyTask(Context context, Book book, String chapterId) {
        super(context);
        this.book = book;
        this.chapterId = chapterId;
    }

    @Override
    protected Object run() throws Exception {
        BuyResult result;
        try {
            result = new PayService().buyChapter(book.getBookID(), chapterId);
        } catch (PayService.NotEnoughGold e) {
            // Stored before rethrowing so getNeedGold already holds the amount when the error
            // callback runs; any other exception leaves it at 0.
            needGold = e.getNeedGold();
            throw e;
        }
        costGold = result.getCostGold();
        // 服务器的序号从1起；这里给章节列表中的位置（从0起），阅读页按它打开
        chapterIndex = Math.max(0, result.getChapterIndex() - 1);
        // This runs only after a successful purchase, so a refused or failed buy never marks the
        // chapter as bought.
        LoadBuyedMapTask.addBought(book.getBookID(), Collections.singletonList(chapterId));
        return result;
    }

    public String getChapterId() {
        return chapterId;
    }

    /**
     * @return 买到的章节在章节列表中的位置（从0起）
     */
    public int getChapterIndex() {
        return chapterIndex;
    }

    /**
     * @return 余额不足时应付的金币
     */
    public int getNeedGold() {
        return needGold;
    }

    public int getCostGold() {
        return costGold;
    }
}
