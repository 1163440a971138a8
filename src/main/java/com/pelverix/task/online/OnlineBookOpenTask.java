/*
 * Holds the online-book helpers used around opening and reading: the chapter list with its local
 * JSON copy, and the bought-chapter record. Both files sit in the folder of the book's chapter
 * files and are named by the MD5 of the book ID, with ".list" and ".bought" suffixes. run only
 * checks that a non-empty chapter list can be had. canAutoDownload and canAutoBuy decide per
 * chapter, using the reading screen's in-memory buy history, the local bought file and the saved
 * user's balance.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.pelverix.base.BaseRoboAsyncTask;
import com.google.gson.reflect.TypeToken;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import common.FileUtil;
import exceptions.PaginationException;
import common.GsonUtil;
import common.HashUtil;
import services.PayService;

/**
 * 打开在线书前的准备：取到章节列表（服务器取，本地留一份，离线时用），结果为 true；
 * 书没有章节时抛出 PaginationException。另有：章节能否直接读，本地记的已购章节
 */
public class OnlineBookOpenTask extends BaseRoboAsyncTask<Boolean> {

    private static final String TAG = "OnlineBookOpenTask";

    /**
     * 可以直接读（免费、已购或不用付费）
     */
    public static final int STATUS_OK = 0;

    /**
     * 要先购买
     */
    public static final int STATUS_NEED_BUY = 1;

    private final Book book;

    private final String chapterId;

    private final String from;

    /**
     * 准备好后打开书
     */
    private boolean needOpen;

    /**
     * @param chapterId 要读的章节，可为空
     * @param from      打开的来处，可为空
     */
    public OnlineBookOpenTask(Context context, Book book, String chapterId, String from) {
        super(context);
        this.book = book;
        this.chapterId = chapterId;
        this.from = from;
    }

    /**
     * needOpen is a plain flag for callers; run never reads it.
     */
    public boolean isNeedOpen() {
        return needOpen;
    }

    public void setNeedOpen(boolean needOpen) {
        this.needOpen = needOpen;
    }

    @Override
    protected Boolean run() throws Exception {
        List<Chapter> chapters = loadChapters(book.getBookID());
        if (chapters == null || chapters.isEmpty()) {
            // A null or empty list becomes PaginationException with code 0, so callers get an
            // error rather than a false result.
            throw new PaginationException(0, "book " + book.getBookID() + " has no chapters", null);
        }
        return Boolean.TRUE;
    }

    /**
     * @param payNum 这一章要付的金币
     * @return {@link #STATUS_OK}：不用付费或已买；否则 {@link #STATUS_NEED_BUY}
     */
    public static int canAutoDownload(Chapter chapter, Book book, int payNum) {
        // A null chapter, or a price of zero or less, always counts as readable.
        if (chapter == null || payNum <= 0) {
            return STATUS_OK;
        }
        // The in-memory history is checked first, and the file is read only when that check fails
        // and a book is given.
        if (BookReadingActivityNew.isInBuyHistory(chapter.getId())
                || (book != null && getBuyedList(book.getBookID()).contains(chapter.getId()))) {
            return STATUS_OK;
        }
        return STATUS_NEED_BUY;
    }

    /**
     * 自动购买下一章：这本书在购买页勾选着“自动购买下一章”买过章节，且余额（金币加代金券，同购买页）够付
     *
     * @param payNum 这一章要付的金币
     */
    public static boolean canAutoBuy(Book book, int payNum) {
        User user = AccountUtils.getUser();
        // Gold is cast to int before coupons are added. Example: gold 30, coupon 20 and payNum 50
        // give 50 >= 50, which is true; payNum 51 gives false.
        return book != null && user != null && AnalyticsUtil.readAutoBuy(book.getBookID())
                && (int) user.getAndroidGoldNum() + user.getCoupon() >= payNum;
    }

    /**
     * 书的章节列表：从服务器取并存到本地；取不到时用本地存的，都没有时抛出服务器的错误
     */
    public static List<Chapter> loadChapters(String bookId) throws Exception {
        File cache = chapterListFile(bookId);
        try {
            List<Chapter> chapters = new PayService().loadChapters(bookId);
            // Only a non-empty list is written to the copy; a failed write is logged and the
            // server list is still returned.
            if (chapters != null && !chapters.isEmpty()) {
                try {
                    FileUtil.saveFileForText(cache.getAbsolutePath(), GsonUtil.getGson().toJson(chapters));
                } catch (Exception e) {
                    Logger.e(TAG, "save chapter list of " + bookId, e);
                }
            }
            // A null or empty server list is returned as is, without trying the copy.
            return chapters;
        } catch (Exception e) {
            List<Chapter> cached = readCachedChapters(bookId);
            if (cached != null && !cached.isEmpty()) {
                Logger.e(TAG, "chapter list of " + bookId + " from the local copy: " + e);
                return cached;
            }
            // The copy is used only after a server exception; with no usable copy, the original
            // exception is rethrown.
            throw e;
        }
    }

    /**
     * @return 本地存的章节列表，没有时为 null
     */
    public static List<Chapter> readCachedChapters(String bookId) {
        File cache = chapterListFile(bookId);
        if (!cache.isFile()) {
            return null;
        }
        try {
            String json = new String(java.nio.file.Files.readAllBytes(cache.toPath()), "UTF-8");
            List<Chapter> list = GsonUtil.getGson().fromJson(json, new TypeToken<List<Chapter>>() {
            }.getType());
            // A file holding JSON null yields an empty list, while a read or parse error yields
            // null.
            return list != null ? list : new ArrayList<Chapter>();
        } catch (Exception e) {
            Logger.e(TAG, "read chapter list of " + bookId, e);
            return null;
        }
    }

    private static File chapterListFile(String bookId) {
        File chapterFile = new File(AnalyticsUtil.getChapterFilePath(bookId, "_"));
        return new File(chapterFile.getParentFile(), HashUtil.toMd5(bookId) + ".list");
    }

    /**
     * @return 本地记的这本书已买（或已解锁）的章节id
     */
    public static synchronized List<String> getBuyedList(String bookId) {
        // Always returns a new list; a missing or unreadable file gives an empty one.
        List<String> list = new ArrayList<String>();
        File file = buyedListFile(bookId);
        if (file.isFile()) {
            try {
                String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
                List<String> saved = GsonUtil.getGson().fromJson(json, new TypeToken<List<String>>() {
                }.getType());
                if (saved != null) {
                    list.addAll(saved);
                }
            } catch (Exception e) {
                Logger.e(TAG, "read bought chapters of " + bookId, e);
            }
        }
        return list;
    }

    /**
     * 把买到的章节加进本地记的已购章节（不重复）
     */
    public static synchronized void addAndSaveBuyedList(List<String> chapterIds, String bookId) {
        // Both methods lock the class, so this read, merge and write cannot interleave with
        // another save. The nested getBuyedList call takes the same lock again.
        List<String> list = getBuyedList(bookId);
        for (String id : chapterIds) {
            // Null IDs and IDs already present are skipped, so the file keeps each ID once, in
            // first-seen order.
            if (id != null && !list.contains(id)) {
                list.add(id);
            }
        }
        try {
            FileUtil.saveFileForText(buyedListFile(bookId).getAbsolutePath(), GsonUtil.getGson().toJson(list));
        } catch (Exception e) {
            Logger.e(TAG, "save bought chapters of " + bookId, e);
        }
    }

    private static File buyedListFile(String bookId) {
        File chapterFile = new File(AnalyticsUtil.getChapterFilePath(bookId, "_"));
        return new File(chapterFile.getParentFile(), HashUtil.toMd5(bookId) + ".bought");
    }
}
