/*
 * Buys several chapters of one book through PayService.buyChapters, sending the chapter ids and
 * the client's gold figure. Items come as Chapter objects or as ids; for ids, buy first loads the
 * book's chapter list and keeps the matching chapters. The reply's costGold, allFree and bought
 * ids are stored, the ids go to LoadBuyedMapTask.addBought, and the result is true only when every
 * id sent comes back as bought. A NotEnoughGold refusal stores its required gold before being
 * rethrown.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.LoginActivityNew;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.User;
import com.pelverix.task.online.LoadBuyedMapTask;
import com.pelverix.util.AccountUtils;

import java.util.ArrayList;
import java.util.List;

import services.PayService;

/**
 * 一起买几章（服务器 /buy/batch），结果为 Boolean。服务器自己计价；余额不足时拒绝，
 * 抛出 FatalException（PayService.NotEnoughGold），getNeedGold 为服务器算出的应付金币。
 * 也可只给章节id（阅读界面买下全部章节）：章节在任务里按书的章节列表找出。
 */
public class BatchBuyTask extends BaseRoboAsyncTask<Object> {

    private final Book book;

    private volatile List<Chapter> chapters;

    /**
     * Set only when the items were ids; buy then fills chapters from it.
     */
    private List<String> chapterIds;

    private String bookId;

    private final int gold;

    /**
     * Starts as the client's figure and is replaced only by the amount a NotEnoughGold refusal
     * carries.
     */
    private volatile int needGold;

    private volatile int costGold;

    private volatile boolean allFree;

    /**
     * @param items 要买的章节（Chapter），或只是章节id（String）
     * @param gold  客户端算出的应付金币（服务器以自己算的为准）
     */
    @SuppressWarnings("unchecked")
    public BatchBuyTask(Context context, Book book, List<?> items, int gold) {
        super(context);
        this.book = book;
        this.gold = gold;
        this.needGold = gold;
        this.bookId = book.getBookID();
        // The first item's type decides the mode; an empty list goes to chapters, so getCount
        // returns 0.
        if (!items.isEmpty() && items.get(0) instanceof String) {
            this.chapterIds = (List<String>) items;
        } else {
            this.chapters = (List<Chapter>) items;
        }
    }

    @Override
    protected Object run() throws Exception {
        AccountManager accountManager = AccountManager.get(getContext());
        // When getLoginedAccount finds no account, one is built from the cached user id; with
        // neither, account stays null.
        Account account = getLoginedAccount(accountManager);
        User user = AccountUtils.getUser();
        if (account == null && user != null) {
            account = new Account(user.getUserID(), LoginActivityNew.getAccountType());
        }
        return run(account);
    }

    /**
     * @param account 当前登录的账户（name 为用户id）
     */
    public Boolean run(Account account) throws Exception {
        return buy(account);
    }

    /**
     * 向服务器买下这几章
     */
    public Boolean buy(Account currentAccount) throws Exception {
        // Id mode looks the chapters up once, in the book list's order; ids missing from that list
        // are dropped.
        if (chapters == null) {
            List<Chapter> found = new ArrayList<Chapter>();
            for (Chapter chapter : new PayService().loadChapters(bookId)) {
                if (chapterIds.contains(chapter.getId())) {
                    found.add(chapter);
                }
            }
            chapters = found;
        }
        List<String> ids = new ArrayList<String>();
        for (Chapter chapter : chapters) {
            ids.add(chapter.getId());
        }
        JsonObject data;
        try {
            data = new PayService().buyChapters(bookId, ids, gold);
        } catch (PayService.NotEnoughGold e) {
            needGold = e.getNeedGold();
            // The exception is rethrown after being recorded, so the task still fails and
            // getNeedGold returns the server's figure.
            throw e;
        }
        // Missing fields default to 0 and false.
        costGold = data.has("costGold") ? data.get("costGold").getAsInt() : 0;
        allFree = data.has("allFree") && data.get("allFree").getAsBoolean();
        List<String> bought = new ArrayList<String>();
        if (data.has("chapterIds")) {
            for (JsonElement e : data.getAsJsonArray("chapterIds")) {
                bought.add(e.getAsString());
            }
        }
        LoadBuyedMapTask.addBought(bookId, bought);
        // Sent [a, b] with bought [a, b, c] gives true; bought [a] gives false.
        return bought.containsAll(ids);
    }

    @Override
    protected void onSuccess(Object result) throws Exception {
        onSuccess((Boolean) result);
    }

    /**
     * 服务器的答复：这几章都买下了
     */
    protected void onSuccess(Boolean result) throws Exception {
        // super.onSuccess resolves to the base class method, not the Object overload here, so this
        // does not loop.
        super.onSuccess(result);
    }

    /**
     * 买下的章节记到阅读界面的已购章节
     *
     * @param userId 买的用户
     */
    protected void markBought(String userId) {
        // Needs chapters to be filled, which is the case after buy or when Chapter items were
        // given.
        for (Chapter chapter : chapters) {
            BookReadingActivityNew.addBuyHistory(chapter.getId());
        }
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * @return 章节所属的书（下载用）
     */
    public Book getSource() {
        return book;
    }

    /**
     * @return 应付金币
     */
    public int getGoldNum() {
        return gold;
    }

    /**
     * @return 要买的章数
     */
    public int getCount() {
        // Before a run in id mode this counts the requested ids; afterwards it counts the chapters
        // found.
        return chapters != null ? chapters.size() : chapterIds.size();
    }

    /**
     * @return 没花钱，只是下载
     */
    public boolean isDownloadOnly() {
        return isAllFree();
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
