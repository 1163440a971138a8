/*
 * Checks whether a book is on the shelf as a store-added book and, if so, collects the bought
 * chapters whose cached chapter file is missing. checkExists clears the list before each check, so
 * getChapters reflects only the latest run. The list is empty when the book is not on the shelf or
 * when nothing was bought.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.task.online.OnlineBookOpenTask;
import com.pelverix.util.AnalyticsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import services.PayService;

/**
 * 在线书是否在书架上。在书架上时再找出用户已买、但还没下载到本地的章节（getChapters），好补下载
 */
public class CheckBookExistsTask extends BaseRoboAsyncTask<Object> {

    @Inject
    BookDao bookDao;

    private final Book book;

    /**
     * Filled by checkExists; getChapters returns this same list instance.
     */
    private final List<Chapter> chapters = new ArrayList<Chapter>();

    public CheckBookExistsTask(Context context, Book book) {
        super(context);
        this.book = book;
    }

    @Override
    public Object run() throws Exception {
        return checkExists();
    }

    /**
     * @return 书在书架上；在时记下待下载的已购章节
     */
    public Boolean checkExists() throws Exception {
        boolean exists = bookExists();
        chapters.clear();
        if (exists) {
            List<String> bought = new PayService().loadBoughtChapterIds(book.getBookID());
            if (!bought.isEmpty()) {
                // The bought ids go into a set so that each chapter in the full list is matched
                // with a single lookup.
                Set<String> ids = new HashSet<String>(bought);
                List<Chapter> all = OnlineBookOpenTask.loadChapters(book.getBookID());
                for (Chapter c : all) {
                    // A chapter is kept when its id is among the bought ids and no regular file
                    // exists at its cache path.
                    if (ids.contains(c.getId()) && !new File(AnalyticsUtil.getChapterFilePath(book.getBookID(), c.getId())).isFile()) {
                        chapters.add(c);
                    }
                }
            }
        }
        return exists;
    }

    /**
     * @return 书在书架上（本地库里有，是书城加入的书）
     */
    public boolean bookExists() throws Exception {
        Book stored = bookDao.getBook(book.getBookID());
        // A stored book that is not a download book counts as not on the shelf.
        return stored != null && stored.isDownloadBook();
    }

    /**
     * @return 已买但还没下载的章节
     */
    public List<Chapter> getChapters() {
        return chapters;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
