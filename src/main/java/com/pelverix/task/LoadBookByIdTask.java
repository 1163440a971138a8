/*
 * Resolves a book by id in three steps. It takes the local library copy if stored, else the
 * passed-in book when its id matches, else the first book the server returns for that id, marked
 * with bookFrom 1. The result is null when the server returns none.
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
 * 按id取书：书架上（本地库）有时用本地的，否则用给的书，都没有时向服务器取（书城的书）
 */
public class LoadBookByIdTask extends BaseRoboAsyncTask<Book> {

    @Inject
    BookDao bookDao;

    private final String bookId;

    private final Book book;

    public LoadBookByIdTask(Context context, String bookId, Book book) {
        super(context);
        this.bookId = bookId;
        this.book = book;
    }

    public String getBookId() {
        return bookId;
    }

    @Override
    protected Book run() throws Exception {
        Book stored = bookDao.getBook(bookId);
        if (stored != null) {
            return stored;
        }
        // A passed-in book with a different id is ignored.
        if (book != null && bookId.equals(book.getBookID())) {
            return book;
        }
        List<Book> books = new BookService().loadBooksByIds(bookId);
        if (books == null || books.isEmpty()) {
            return null;
        }
        // 服务器给的书是书城的书
        Book found = books.get(0);
        found.setBookFrom(1);
        return found;
    }
}
