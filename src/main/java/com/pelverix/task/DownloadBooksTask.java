/*
 * Adds each given book to the shelf in list order and counts it. A book already stored only takes
 * the new group id and is saved again. A new book has its file downloaded, gets source 1 and a
 * download time, and is then saved. The result counts both kinds.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.List;

/**
 * 下载书到书架：文件书先下载文件，再（连同所在分组 groupId）存到书架；已在书架上的书只换分组。结果为存好的本数
 */
public class DownloadBooksTask extends BaseRoboAsyncTask<Integer> {

    @Inject
    BookDao bookDao;

    private final List<Book> books;

    public DownloadBooksTask(Context context, List<Book> books) {
        super(context);
        this.books = books;
    }

    @Override
    protected Integer run() throws Exception {
        int saved = 0;
        long now = System.currentTimeMillis();
        for (Book b : books) {
            Book old = bookDao.getBook(b.getBookID());
            if (old != null) {
                old.setGroupId(b.getGroupId());
                bookDao.saveBook(old);
            } else {
                BookDownloadHelper.download(b);
                b.setBookFrom(1);
                // Each new book gets a time one millisecond earlier than the one before it, so the
                // first new book in the list is the newest. For example, at time T, three new
                // books get T, T-1 and T-2.
                b.setDownloadTime(now--);
                bookDao.saveBook(b);
            }
            saved++;
        }
        return saved;
    }
}
