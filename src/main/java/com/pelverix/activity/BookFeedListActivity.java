/*
 * Lists the books in the feed pool with how many chapters have come out since each was added, and
 * lets the user put one back on the shelf. load reads every group row in the background, keeps
 * those in the pool that have a book, and builds one text row per book. Tapping a row runs
 * putBack. That deletes the row by book id, tells the shelf fragment to reread, and calls load
 * again so the list shrinks.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.GroupDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.service.SettingService;
import com.core.sdk.core.Event;
import com.pelverix.model.BookFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * 养肥区：养着的书与已更新的章数；点一本把它放回书架
 */
public class BookFeedListActivity extends ShelfPageActivity {

    @Inject
    GroupDao groupDao;

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, BookFeedListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.shelf_page_feed_pool));
        load();
    }

    private void load() {
        new BaseRoboAsyncTask<List<BookFeed>>(this) {
            @Override
            protected List<BookFeed> run() throws Exception {
                List<BookFeed> inPool = new ArrayList<BookFeed>();
                for (BookFeed f : groupDao.queryAll()) {
                    // The null-book check is required because onSuccess calls
                    // getBook().getBookTitle() for every kept row.
                    if (f.getFeedPool() == BookFeed.POOL_IN && f.getBook() != null) {
                        inPool.add(f);
                    }
                }
                return inPool;
            }

            @Override
            protected void onSuccess(final List<BookFeed> feeds) throws Exception {
                super.onSuccess(feeds);
                List<String> rows = new ArrayList<String>();
                for (BookFeed f : feeds) {
                    // The new-chapter count is max chapters minus the starting chapter, e.g. 120 -
                    // 100 = 20, shown together with getFeedChapters.
                    rows.add(getString(R.string.shelf_page_feed_row, f.getBook().getBookTitle(),
                            f.getMaxChapters() - f.getFeedChapterStart(), f.getFeedChapters()));
                }
                ListView list = showTextList(rows);
                // Shows the no-book message only when the filtered list is empty, and passes null
                // otherwise.
                showEmpty(feeds.isEmpty() ? getString(R.string.shelf_page_no_book) : null);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // feeds and the rows share one order, so the tapped position picks the
                        // matching BookFeed.
                        putBack(feeds.get(position));
                    }
                });
            }
        }.execute();
    }

    private void putBack(final BookFeed feed) {
        new BaseRoboAsyncTask<Void>(this) {
            @Override
            protected Void run() throws Exception {
                // Deleting the group row by book id is what takes the book out of the pool.
                groupDao.deleteById(feed.getBookId());
                return null;
            }

            @Override
            protected void onSuccess(Void v) throws Exception {
                super.onSuccess(v);
                // Marks the result as changed for the caller, even though this page stays open.
                setResult(RESULT_OK);
                // 书架收到后重读养肥区，放回的书回到书架上
                sendEvent(new Event(findLocation(BookShelfFragment.class), SettingService.eventCodeAt));
                // Reloads so the returned book disappears from this list.
                load();
            }
        }.execute();
    }
}
