/*
 * Lists books the user has read, newest first. A background task walks the read-record ids sorted
 * by date descending and looks each one up in the injected BookDao. The result is shown as a book
 * list, and tapping a book opens its detail page.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读记录：读过的书，最近读的在前；点书打开详情
 */
public class MyReadingRecordActivity extends ShelfPageActivity {

    private static final String EXTRA_FROM = "from";

    @Inject
    BookDao bookDao;

    public static Intent createIntent(Activity activity, String from) {
        Intent intent = new Intent(activity, MyReadingRecordActivity.class);
        intent.putExtra(EXTRA_FROM, from);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.shelf_page_read_record));
        new BaseRoboAsyncTask<List<Book>>(this) {
            @Override
            protected List<Book> run() throws Exception {
                List<Book> books = new ArrayList<Book>();
                // Ids with no stored book are skipped rather than failing. The remaining books
                // keep the records' date order, so deleted books simply drop out of the list.
                for (String id : ReadRecordDao.getReadRecordDao().getBookIdListOrderByDateDesc()) {
                    Book b = bookDao.getBook(id);
                    if (b != null) {
                        books.add(b);
                    }
                }
                return books;
            }

            @Override
            protected void onSuccess(List<Book> books) throws Exception {
                // Runs only after the lookup succeeds, so the list reflects the records at the
                // time the page opened.
                super.onSuccess(books);
                showBookList(books, new OnBookClickListener() {
                    @Override
                    public void onBookClick(Book book) {
                        // Opens the detail page with the book object loaded from the database.
                        startActivity(BookDetailsActivity.createIntent(MyReadingRecordActivity.this, book, false));
                    }
                });
            }
        }.execute();
    }
}
