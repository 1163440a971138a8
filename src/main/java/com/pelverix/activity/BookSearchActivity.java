/*
 * Filters the books stored on the shelf by a substring of title or author, redrawing results on
 * every text change. onCreate builds an input above a results frame, may prefill a key, and loads
 * the full book list in the background into allBooks. search scans only that in-memory list, so
 * text typed before the load finishes finds nothing until onSuccess runs the search again. Results
 * are drawn by pointing the inherited contentLayout at the results frame for the length of one
 * showBookList call.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索书架上的书（书名或作者含输入的文字）；点书打开详情
 */
public class BookSearchActivity extends ShelfPageActivity {

    private static final String EXTRA_FROM_SHELF = "from_shelf";

    private static final String EXTRA_FROM = "from";

    @Inject
    BookDao bookDao;

    private FrameLayout resultLayout;

    private List<Book> allBooks = new ArrayList<Book>();

    public static Intent createIntent(Activity activity, boolean fromShelf, String from) {
        Intent intent = new Intent(activity, BookSearchActivity.class);
        intent.putExtra(EXTRA_FROM_SHELF, fromShelf);
        intent.putExtra(EXTRA_FROM, from);
        return intent;
    }

    /**
     * 搜索（网页等不在书架上的界面打开）
     */
    public static Intent createIntent(android.content.Context context) {
        Intent intent = new Intent(context, BookSearchActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting from a Context that is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * 打开后即搜索 key
     */
    public static Intent createSearchIntent(android.content.Context context, String key) {
        // Builds on createIntent, so the new-task flag rule still applies.
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_KEY, key);
        return intent;
    }

    private static final String EXTRA_KEY = "key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.shelf_page_search));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(this);
        input.setHint(R.string.shelf_page_search_hint);
        input.setSingleLine(true);
        box.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContent(box);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit. Clearing the input empties the results, because an empty key
                // matches nothing.
                search(s.toString().trim());
            }
        });
        final FrameLayout results = new FrameLayout(this);
        // Height 0 with weight 1 lets the results frame take all the space below the input.
        box.addView(results, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Set before the key is filled in below, because setText already fires the watcher and
        // search draws into resultLayout.
        resultLayout = results;
        if (getIntent().getStringExtra(EXTRA_KEY) != null) {
            // Fires afterTextChanged at once, while allBooks is still empty; the real results come
            // when onSuccess searches again.
            input.setText(getIntent().getStringExtra(EXTRA_KEY));
        }
        new BaseRoboAsyncTask<List<Book>>(this) {
            @Override
            protected List<Book> run() throws Exception {
                return bookDao.getBookListByDownload();
            }

            @Override
            protected void onSuccess(List<Book> books) throws Exception {
                super.onSuccess(books);
                // The search below repeats any input typed or prefilled while this list was
                // loading.
                allBooks = books;
                // 书架的书读来之前已有的输入（如打开时给的 key）再搜一次
                if (input.getText().length() > 0) {
                    search(input.getText().toString().trim());
                }
            }
        }.execute();
    }

    private void search(String key) {
        List<Book> found = new ArrayList<Book>();
        // An empty key leaves found empty, so an empty list is shown.
        if (key.length() > 0) {
            for (Book b : allBooks) {
                // Case-sensitive substring match on title or author; a null field never matches.
                if ((b.getBookTitle() != null && b.getBookTitle().contains(key))
                        || (b.getBookAuthor() != null && b.getBookAuthor().contains(key))) {
                    found.add(b);
                }
            }
        }
        // showBookList draws into contentLayout, so the field is pointed at the results frame only
        // for this call, keeping the input box in place.
        FrameLayout content = contentLayout;
        contentLayout = resultLayout;
        showBookList(found, new OnBookClickListener() {
            @Override
            public void onBookClick(Book book) {
                startActivity(BookDetailsActivity.createIntent(BookSearchActivity.this, book, false));
            }
        });
        // Restored so later inherited calls draw into the normal content area.
        contentLayout = content;
    }
}
