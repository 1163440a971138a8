package com.pelverix.task;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.task.online.LoadBuyedMapTask;

import java.util.ArrayList;
import java.util.List;

import services.PayService;

/**
 * 一起买几章（服务器 /buy/batch），结果为 Boolean。服务器自己计价；余额不足时拒绝，
 * 抛出 FatalException（PayService.NotEnoughGold），getNeedGold 为服务器算出的应付金币。
 */
public class BatchBuyTask extends BaseRoboAsyncTask<Object> {

    private final Book book;

    private final List<Chapter> chapters;

    private final int gold;

    private volatile int needGold;

    private volatile int costGold;

    private volatile boolean allFree;

    /**
     * @param gold 客户端算出的应付金币（服务器以自己算的为准）
     */
    public BatchBuyTask(Context context, Book book, List<Chapter> chapters, int gold) {
        super(context);
        this.book = book;
        this.chapters = chapters;
        this.gold = gold;
        this.needGold = gold;
    }

    @Override
    protected Object run() throws Exception {
        List<String> ids = new ArrayList<String>();
        for (Chapter chapter : chapters) {
            ids.add(chapter.getId());
        }
        JsonObject data;
        try {
            data = new PayService().buyChapters(book.getBookID(), ids, gold);
        } catch (PayService.NotEnoughGold e) {
            needGold = e.getNeedGold();
            throw e;
        }
        costGold = data.has("costGold") ? data.get("costGold").getAsInt() : 0;
        allFree = data.has("allFree") && data.get("allFree").getAsBoolean();
        List<String> bought = new ArrayList<String>();
        if (data.has("chapterIds")) {
            for (JsonElement e : data.getAsJsonArray("chapterIds")) {
                bought.add(e.getAsString());
            }
        }
        LoadBuyedMapTask.addBought(book.getBookID(), bought);
        return bought.containsAll(ids);
    }

    /**
     * @return 要买的章节
     */
    public List<Chapter> getChapters() {
        return chapters;
    }

    public Book getTargetBook() {
        return book;
    }

    /**
     * @return 这几章都不用花钱（免费、已买或VIP免费）
     */
    public boolean isAllFree() {
        return allFree;
    }

    public int getCostGold() {
        return costGold;
    }

    public int getNeedGold() {
        return needGold;
    }
}
