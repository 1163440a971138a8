/*
 * Loads one book's current details from BookService by id. When the book is already on the shelf,
 * the stored record's source, group, download time and BookSF are copied onto the fresh record
 * before it is saved. A book that is not on the shelf is returned but not saved, and a null or
 * empty reply from the service gives null.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.List;

import services.BookService;

/**
 * 书的信息有更新：从服务器取来，存到书架（保留书架上的分组、加入时间与来源）
 */
public class BookInfoUpdateTask extends BaseRoboAsyncTask<Book> {

    @Inject
    BookDao bookDao;

    private final String bookId;

    public BookInfoUpdateTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Book run() throws Exception {
        List<Book> books = new BookService().loadBooksByIds(bookId);
        if (books == null || books.isEmpty()) {
            return null;
        }
        Book fresh = books.get(0);
        Book old = bookDao.getBook(bookId);
        if (old != null) {
            fresh.setBookFrom(old.getBookFrom());
            fresh.setGroupId(old.getGroupId());
            fresh.setDownloadTime(old.getDownloadTime());
            fresh.setBookSF(old.getBookSF());
            bookDao.saveBook(fresh);
        }
        return fresh;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
