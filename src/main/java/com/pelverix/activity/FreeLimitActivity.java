/*
 * Shows a promotional book list that BookService loads under the key "free_limit". Once it
 * arrives, showBookList renders it, and tapping a book opens that book's detail page.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;

import java.util.List;

import services.BookService;

/**
 * 限时免费（书架横幅的优惠页）：书单由服务器给出；点书进详情
 */
public class FreeLimitActivity extends ShelfPageActivity {

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, FreeLimitActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.shelf_page_free_limit));
        new BaseRoboAsyncTask<List<Book>>(this) {
            @Override
            protected List<Book> run() throws Exception {
                // The list is shown only from onSuccess, so a failed load leaves the page without
                // a book list.
                return new BookService().loadBookList("free_limit");
            }

            @Override
            protected void onSuccess(List<Book> books) throws Exception {
                super.onSuccess(books);
                showBookList(books, new OnBookClickListener() {
                    @Override
                    public void onBookClick(Book book) {
                        // The detail page is opened on top of this one, so pressing back returns
                        // to the list.
                        startActivity(BookDetailsActivity.createIntent(FreeLimitActivity.this, book, false));
                    }
                });
            }
        }.execute();
    }
}
