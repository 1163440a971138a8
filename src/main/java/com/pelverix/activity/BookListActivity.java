/*
 * Shows books from one series, or books carrying one tag, depending on which extra the Intent
 * carries; the series wins when both are set. onCreate finishes at once when neither is present.
 * Otherwise it sets the page title, loads the books in the background through BookService and
 * shows them. Tapping a book opens its details page.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.BookSeries;

import java.util.List;

import common.StringUtil;
import services.BookService;

/**
 * 书单：专题里的书，或有某个标签的书（按热度）；点书进详情
 */
public class BookListActivity extends ShelfPageActivity {

    private static final String EXTRA_SERIES = "series";

    private static final String EXTRA_TAG = "tag";

    private static final String EXTRA_HOT_TYPE = "hot_type";

    public static Intent createIntent(Context context, BookSeries series) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.putExtra(EXTRA_SERIES, series);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so it is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * @param hotType 排列（"new" 最新的在前，其余最热的在前）
     */
    public static Intent createIntentByHotType(Context context, String tagName, String hotType) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.putExtra(EXTRA_TAG, tagName);
        // Passed unchanged to loadBooksByTag. Per the javadoc, "new" sorts newest first and any
        // other value, including null, sorts hottest first.
        intent.putExtra(EXTRA_HOT_TYPE, hotType);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BookSeries series = (BookSeries) getIntent().getSerializableExtra(EXTRA_SERIES);
        final String tag = getIntent().getStringExtra(EXTRA_TAG);
        final String hotType = getIntent().getStringExtra(EXTRA_HOT_TYPE);
        // Without a series or a non-empty tag there is nothing to load, so the page closes before
        // setting a title or starting the task.
        if (series == null && StringUtil.isEmpty(tag)) {
            finish();
            return;
        }
        // The title follows the same choice as the load below: the series name if there is a
        // series, else the tag text.
        setPageTitle(series != null ? series.getName() : tag);
        new BaseRoboAsyncTask<List<Book>>(this) {
            @Override
            protected List<Book> run() throws Exception {
                // When a series is given it is loaded by id and its book list used, and the tag is
                // ignored.
                if (series != null) {
                    return new BookService().loadSeries(series.getId()).getBooks();
                }
                return new BookService().loadBooksByTag(tag, hotType);
            }

            @Override
            protected void onSuccess(List<Book> books) throws Exception {
                super.onSuccess(books);
                showBookList(books, new OnBookClickListener() {
                    @Override
                    public void onBookClick(Book book) {
                        startActivity(BookDetailsActivity.createIntent(BookListActivity.this, book, false));
                    }
                });
            }
        }.execute();
    }
}
