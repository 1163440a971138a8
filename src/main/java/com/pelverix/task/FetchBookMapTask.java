/*
 * Looks up each given book id in the local library and returns a map from id to the stored Book.
 * Ids that are not on the shelf are left out.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查书架：给出的书中已在书架上的，按书id给出
 */
public class FetchBookMapTask extends BaseRoboAsyncTask<Map<String, Book>> {

    @Inject
    BookDao bookDao;

    private final List<String> bookIds;

    public FetchBookMapTask(Context context, List<String> bookIds) {
        super(context);
        this.bookIds = bookIds;
    }

    /**
     * @return 要查的书id
     */
    public List<String> getBookIds() {
        return bookIds;
    }

    @Override
    protected Map<String, Book> run() throws Exception {
        Map<String, Book> map = new HashMap<String, Book>();
        // Duplicate ids collapse into one entry, so the map can have fewer keys than the list; an
        // empty list gives an empty map.
        for (String id : bookIds) {
            Book book = bookDao.getBook(id);
            if (book != null) {
                map.put(id, book);
            }
        }
        return map;
    }
}
