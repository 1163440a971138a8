/*
 * Buys a whole book through PayService.buyBook with the given buy type. The reply is read twice:
 * as a UserGoldInfo for the buyer and gold, and for its chapterIds, which are stored and passed to
 * LoadBuyedMapTask.addBought. The result is true when the reply names a user and lists at least
 * one chapter.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import common.GsonUtil;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.UserGoldInfo;
import com.pelverix.task.online.LoadBuyedMapTask;

import java.util.ArrayList;
import java.util.List;

import services.PayService;

/**
 * 整本购买（服务器 /buy/book），结果为 Boolean：书的全部章节都归了这个用户。服务器按书价收费；
 * 余额不足时拒绝，抛出 FatalException（PayService.NotEnoughGold）。
 */
public class BookBuyTask extends BaseRoboAsyncTask<Object> {

    private final Book book;

    private final int buyType;

    private volatile UserGoldInfo buyer;

    /**
     * Stays empty until run finishes, so markBought before then records nothing.
     */
    private volatile List<String> chapterIds = new ArrayList<String>();

    /**
     * @param buyType 购买方式：书的付费方式（2 全本购买）
     */
    public BookBuyTask(Context context, Book book, int buyType) {
        super(context);
        this.book = book;
        this.buyType = buyType;
    }

    @Override
    protected Object run() throws Exception {
        JsonObject data = new PayService().buyBook(book.getBookID(), buyType);
        // Gson maps only the fields that match UserGoldInfo; extra fields such as chapterIds are
        // ignored.
        buyer = GsonUtil.getGson().fromJson(data, UserGoldInfo.class);
        List<String> ids = new ArrayList<String>();
        if (data.has("chapterIds")) {
            for (JsonElement e : data.getAsJsonArray("chapterIds")) {
                ids.add(e.getAsString());
            }
        }
        chapterIds = ids;
        LoadBuyedMapTask.addBought(book.getBookID(), ids);
        // An empty chapter list gives false even when the reply names a user.
        return buyer.getUserID() != null && !ids.isEmpty();
    }

    @Override
    protected void onSuccess(Object result) throws Exception {
        onSuccess((Boolean) result);
    }

    /**
     * 服务器的答复：整本买下了
     */
    protected void onSuccess(Boolean result) throws Exception {
        // This resolves to the base class method, not the Object overload, so there is no loop.
        super.onSuccess(result);
    }

    /**
     * 买下的章节记到阅读界面的已购章节
     *
     * @param userId 买的用户
     */
    protected void markBought(String userId) {
        for (String id : chapterIds) {
            BookReadingActivityNew.addBuyHistory(id);
        }
    }

    /**
     * @return 买书的用户与买后的金币（服务器的答复）
     */
    public UserGoldInfo getBook() {
        return buyer;
    }

    public String getBookId() {
        return book.getBookID();
    }

    /**
     * @return 买的书（书价为 getBookScore）
     */
    public Book getBookDetail() {
        return book;
    }

    /**
     * @return 书的来源（购买记录用）
     */
    public String getFrom() {
        return book.getFromSource();
    }
}
