/*
 * Puts the app's bundled book ids on the shelf, each one once. Ids already recorded by
 * SpecialBookHelper are skipped. Ids whose book is already in the database are only recorded. The
 * rest are fetched from the server in one request, saved to BookDao, recorded, and returned as the
 * newly added list. Because an id is recorded after it lands on the shelf, deleting that book
 * later does not bring it back.
 */
package com.pelverix.task.specialbook;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.AccountUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.model.ErrorRecord;
import services.BookService;

/**
 * 内置书：应用随带的书单（R.array.shelf_built_in_book_ids）中还没放上过书架的书，从服务器取来存进书架；
 * 结果为新放上书架的书。每本只放一次（删掉后不再放回）
 */
public class BuildInBookLoadTask extends BaseRoboAsyncTask<List<Book>> {

    @Inject
    BookDao bookDao;

    public BuildInBookLoadTask(Context context) {
        super(context);
    }

    @Override
    protected List<Book> run() throws Exception {
        // These are the ids handled on earlier runs; an id in this list is never fetched or
        // recorded again.
        List<String> done = SpecialBookHelper.getRecommendIds();
        List<String> ids = new ArrayList<String>();
        List<String> present = new ArrayList<String>();
        for (String id : Arrays.asList(getContext().getResources().getStringArray(R.array.shelf_built_in_book_ids))) {
            // A book that is neither done nor in the database is fetched. A book that is not done
            // but already stored goes to the present list, so it counts as placed without a
            // download.
            if (!done.contains(id) && bookDao.getBook(id) == null) {
                ids.add(id);
            } else if (!done.contains(id)) {
                present.add(id);
            }
        }
        if (!present.isEmpty()) {
            // Recorded at once, so a later failure in the server request does not make these books
            // come back on the next run.
            SpecialBookHelper.addRecommendIds(present);
        }
        List<Book> added = new ArrayList<Book>();
        if (ids.isEmpty()) {
            return added;
        }
        // Example: ids a, b and c are joined as "a:::b:::c" for a single loadBooksByIds call.
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(":::");
            }
            sb.append(id);
        }
        List<Book> books = new BookService().loadBooksByIds(sb.toString());
        // 新安装的记为来源 6，其余为 7
        String source = AccountUtils.isNewUser() ? "6" : "7";
        long now = System.currentTimeMillis();
        List<String> saved = new ArrayList<String>();
        for (Book b : books) {
            b.setBookFrom(1);
            b.setGroupId(0);
            // Each book gets its own download time that falls one millisecond at a time: the first
            // gets now, the second now-1. Sorting by download time therefore keeps the server's
            // order.
            b.setDownloadTime(now--);
            b.setBookSF(ErrorRecord.create(source));
            bookDao.saveBook(b);
            added.add(b);
            saved.add(b.getBookID());
        }
        // Only ids the server returned are recorded; a requested id it left out stays unrecorded
        // and is asked for again on the next run.
        SpecialBookHelper.addRecommendIds(saved);
        return added;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
