/*
 * Shows a server book list whose kind is an integer type from the intent and whose page title also
 * comes from the intent. The type is turned into the string key that BookService.loadBookList
 * takes, and tapping a book opens its detail page.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;

import java.util.List;

import services.BookService;

/**
 * 书城的书单页（如 3 免费），书单由服务器给出；点书进详情
 */
public class HotActivity extends ShelfPageActivity {

    private static final String EXTRA_TYPE = "hot_type";

    private static final String EXTRA_TITLE = "hot_title";

    public static Intent createIntent(Activity activity, int type, String title) {
        Intent intent = new Intent(activity, HotActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(getIntent().getStringExtra(EXTRA_TITLE));
        // A missing extra gives type 0, which is requested as key "0". The value is final so the
        // anonymous task can capture it.
        final int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        new BaseRoboAsyncTask<List<Book>>(this) {
            @Override
            protected List<Book> run() throws Exception {
                // For example, type 3 is requested as the key "3".
                return new BookService().loadBookList(String.valueOf(type));
            }

            @Override
            protected void onSuccess(List<Book> books) throws Exception {
                // Runs only with the loaded list; the click listener is attached afterwards
                // through showBookList.
                super.onSuccess(books);
                showBookList(books, new OnBookClickListener() {
                    @Override
                    public void onBookClick(Book book) {
                        startActivity(BookDetailsActivity.createIntent(HotActivity.this, book, false));
                    }
                });
            }
        }.execute();
    }
}
