/*
 * Opens a server book list as a shelf group. It fetches the list's books, then finds the local
 * BookBag whose tagId equals the list id, or creates one with the given name, and files each book
 * under that group. Books already in the library are reused as stored and only regrouped. New ones
 * get bookFrom 1 and fresh download times. The overloaded onSuccess narrows the result to BookBag
 * for subclasses.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.j256.ormlite.dao.Dao;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.DBHelper;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;

import java.util.List;

import services.BookService;

/**
 * 打开书单：从服务器取来书单里的书，在书架上建一个同名分组（已建过时沿用）放进去；结果为这个分组（BookBag）
 */
public class FetchBookBagTask extends BaseRoboAsyncTask<Object> {

    @Inject
    BookDao bookDao;

    @Inject
    DBHelper dbHelper;

    private final String bagId;

    private final String bagName;

    public FetchBookBagTask(Context context, String bagId, String bagName) {
        super(context);
        this.bagId = bagId;
        this.bagName = bagName;
    }

    @Override
    protected Object run() throws Exception {
        List<Book> books = new BookService().loadBookBag(bagId);
        Dao<BookBag, Integer> dao = dbHelper.getDao(BookBag.class);
        // The match is on tagId, not name, so reopening the same list reuses its group.
        BookBag bag = dao.queryBuilder().where().eq("tagId", bagId).queryForFirst();
        if (bag == null) {
            bag = new BookBag(bagName);
            bag.setTagId(bagId);
            bag.setCreateTime(System.currentTimeMillis());
            dao.create(bag);
        }
        // Each new book takes the current time and then decrements it. Three new books get now,
        // now-1 and now-2, which keeps their download times distinct and in server order.
        long now = System.currentTimeMillis();
        for (Book b : books) {
            Book old = bookDao.getBook(b.getBookID());
            if (old != null) {
                // A book already in the library keeps all its stored fields; only its group id is
                // replaced below.
                b = old;
            } else {
                b.setBookFrom(1);
                b.setDownloadTime(now--);
            }
            b.setGroupId(bag.getGroupId());
            bookDao.saveBook(b);
        }
        return bag;
    }

    @Override
    protected void onSuccess(Object result) throws Exception {
        onSuccess((BookBag) result);
    }

    /**
     * 取到的分组（BookBag）；子类可改写这一个
     */
    protected void onSuccess(BookBag bag) throws Exception {
        super.onSuccess(bag);
    }
}
