/*
 * Series detail page. It reads a series id from the intent, loads that series in the background,
 * and then shows the series name as the title and its books as a list that opens each book's
 * detail page.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.BookSeries;

import common.StringUtil;
import services.BookService;

/**
 * 专题详情：专题的名称为标题，其下为专题里的书；点书进详情
 */
public class SpecialBookDetailsActivity extends ShelfPageActivity {

    private static final String EXTRA_SERIES_ID = "series_id";

    public static Intent createIntent(Context context, String seriesId) {
        Intent intent = new Intent(context, SpecialBookDetailsActivity.class);
        intent.putExtra(EXTRA_SERIES_ID, seriesId);
        // A context that is not an activity needs NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String seriesId = getIntent().getStringExtra(EXTRA_SERIES_ID);
        // Without an id the page closes at once, and the return keeps the load from starting.
        if (StringUtil.isEmpty(seriesId)) {
            finish();
            return;
        }
        new BaseRoboAsyncTask<BookSeries>(this) {
            @Override
            protected BookSeries run() throws Exception {
                return new BookService().loadSeries(seriesId);
            }

            @Override
            protected void onSuccess(BookSeries series) throws Exception {
                super.onSuccess(series);
                // The title and the list are filled only after the series has loaded.
                setPageTitle(series.getName());
                showBookList(series.getBooks(), new OnBookClickListener() {
                    @Override
                    public void onBookClick(Book book) {
                        startActivity(BookDetailsActivity.createIntent(SpecialBookDetailsActivity.this, book, false));
                    }
                });
            }
        }.execute();
    }
}
