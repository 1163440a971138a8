/*
 * Adds books to the local store through BookDao, skipping ids that are already stored, and records
 * each book's outcome in a map that is read after the run. A failure on one book is logged and
 * marked "false" without stopping the rest, and the returned count covers only newly saved books.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 把书（书城的在线书）加入书架；已在书架上的不动。结果为加入的本数，每本的结果见 getAddBookToDBStatus
 */
public class AddBooksToShelfTask extends BaseRoboAsyncTask<Integer> {

    @Inject
    BookDao bookDao;

    private final List<Book> books;

    private final Map<String, String> addBookToDBStatus = new HashMap<String, String>();

    public AddBooksToShelfTask(Context context, List<Book> books) {
        super(context);
        this.books = books;
    }

    /**
     * @return 书id 到 "true"（在书架上了）或 "false"（没能加入）
     */
    public Map<String, String> getAddBookToDBStatus() {
        return addBookToDBStatus;
    }

    @Override
    protected Integer run() throws Exception {
        int added = 0;
        long now = System.currentTimeMillis();
        for (Book b : books) {
            try {
                if (bookDao.getBook(b.getBookID()) == null) {
                    b.setBookFrom(1);
                    // Each new book's time is one millisecond below the one before it: with now =
                    // 1000, the first two get 1000 and 999.
                    b.setDownloadTime(now--);
                    bookDao.saveBook(b);
                    added++;
                }
                addBookToDBStatus.put(b.getBookID(), "true");
            } catch (Exception e) {
                Logger.e(tag, "add book " + b.getBookID() + " failed", e);
                addBookToDBStatus.put(b.getBookID(), "false");
            }
        }
        return added;
    }
}
