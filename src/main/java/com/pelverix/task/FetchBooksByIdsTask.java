/*
 * Fetches book details from the server for a ":::"-joined id string through BookService and
 * returns that list unchanged.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;

import java.util.List;

import services.BookService;

/**
 * 从服务器取书的信息
 */
public class FetchBooksByIdsTask extends BaseRoboAsyncTask<List<Book>> {

    private final String bookIds;

    /**
     * @param bookIds 书id，以":::"连接
     */
    public FetchBooksByIdsTask(Context context, String bookIds) {
        super(context);
        this.bookIds = bookIds;
    }

    @Override
    protected List<Book> run() throws Exception {
        return new BookService().loadBooksByIds(bookIds);
    }
}
