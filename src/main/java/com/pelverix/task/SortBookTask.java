/*
 * Splits the shelf into books to sort and books back from the feed pool, then sorts the first list
 * by sortType. Each book's feed state comes from GroupDao. Books still in the pool are dropped,
 * books out of the pool with fattened status go to feedBooks, and every other book is sorted. Any
 * sortType other than 1, 2 or 3 uses the recent-reading order.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.GroupDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookFeed;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 书架排序，结果为排好的 List&lt;Book&gt;：4 最近阅读（没读过的按加入时间），1 书名，3 最近下载，2 作者；
 * 养肥区中的书不在结果里；养肥区放回（已养肥）的书从中取出，由 getFeedBooks 给出
 */
public class SortBookTask extends BaseRoboAsyncTask<Object> {

    private final List<Book> books;

    private final int sortType;

    /**
     * run fills this as a side result; read it after the task has finished.
     */
    private final List<Book> feedBooks = new ArrayList<Book>();

    public SortBookTask(Context context, List<Book> books, int sortType) {
        super(context);
        this.books = books;
        this.sortType = sortType;
    }

    /**
     * @return 要排序的书
     */
    public List<Book> getBookList() {
        return books;
    }

    /**
     * @return 已养肥放回书架的书
     */
    public List<Book> getFeedBooks() {
        return feedBooks;
    }

    @Override
    protected Object run() throws Exception {
        List<Book> result = new ArrayList<Book>();
        for (Book b : books) {
            BookFeed feed = GroupDao.getBookFeedById(b.getBookID());
            if (feed != null && feed.getFeedPool() == BookFeed.POOL_IN) {
                continue;
            }
            if (feed != null && feed.getFeedPool() == BookFeed.POOL_OUT && feed.getFeedStatus() == BookFeed.STAUTS_FATTENED) {
                feedBooks.add(b);
            } else {
                result.add(b);
            }
        }
        Comparator<Book> byDownload = new Comparator<Book>() {
            @Override
            public int compare(Book a, Book b) {
                // Newest download first, because b is compared to a.
                return Long.compare(b.getDownloadTime(), a.getDownloadTime());
            }
        };
        // Titles and authors are compared with Chinese-locale collation instead of raw char codes;
        // null text is treated as "".
        final Collator collator = Collator.getInstance(Locale.CHINA);
        if (sortType == 1) {
            Collections.sort(result, new Comparator<Book>() {
                @Override
                public int compare(Book a, Book b) {
                    return collator.compare(text(a.getBookTitle()), text(b.getBookTitle()));
                }
            });
        } else if (sortType == 2) {
            Collections.sort(result, new Comparator<Book>() {
                @Override
                public int compare(Book a, Book b) {
                    return collator.compare(text(a.getBookAuthor()), text(b.getBookAuthor()));
                }
            });
        } else if (sortType == 3) {
            Collections.sort(result, byDownload);
        } else {
            final Map<String, Integer> readOrder = new HashMap<String, Integer>();
            // Read records come newest first, so index 0 is the most recently read book.
            List<String> ids = ReadRecordDao.getReadRecordDao().getBookIdListOrderByDateDesc();
            for (int i = 0; i < ids.size(); i++) {
                readOrder.put(ids.get(i), i);
            }
            // The download sort runs first and the read sort after it. Collections.sort is stable,
            // so books with no read record keep newest-download order among themselves.
            Collections.sort(result, byDownload);
            Collections.sort(result, new Comparator<Book>() {
                @Override
                public int compare(Book a, Book b) {
                    Integer ra = readOrder.get(a.getBookID());
                    Integer rb = readOrder.get(b.getBookID());
                    if (ra != null && rb != null) {
                        return ra - rb;
                    }
                    // Read books go before unread ones. Example: read order [B, A] with books A,
                    // B, C, where C is unread, gives B, A, C.
                    return ra != null ? -1 : rb != null ? 1 : 0;
                }
            });
        }
        return result;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
