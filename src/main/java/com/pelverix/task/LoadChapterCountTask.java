/*
 * Sends the ids of all library books to /books in one request and stores each returned chapter
 * count as a BookExtraInfo stamped with the current time. The result maps book id to chapter
 * count. It holds only entries that BookExtraInfoDao.create reported as created, and it is empty
 * when the library is empty or the response lacks a "books" array.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookExtraInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.ServerApi;

/**
 * 取书架上每本书的章节数（/books 的 chapterCount），存为书的附加信息（BookExtraInfoDao）
 */
public class LoadChapterCountTask extends BaseRoboAsyncTask<Object> {

    @Inject
    BookDao bookDao;

    public LoadChapterCountTask(Context context) {
        super(context);
    }

    /**
     * @return 书id -> 章节数
     */
    @Override
    protected Object run() throws Exception {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        List<Book> books = bookDao.getBookListByDownload();
        if (books == null || books.isEmpty()) {
            return counts;
        }
        // Ids are joined with ":::", so books "a" and "b" give "a:::b".
        StringBuilder ids = new StringBuilder();
        for (Book book : books) {
            if (ids.length() > 0) {
                ids.append(":::");
            }
            ids.append(book.getBookID());
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("ids", ids.toString());
        JsonElement data = ServerApi.post("/books", body);
        if (data == null || !data.isJsonObject() || !data.getAsJsonObject().has("books")) {
            return counts;
        }
        for (JsonElement e : data.getAsJsonObject().getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            // An entry missing either field is skipped instead of failing the whole run.
            if (!b.has("id") || !b.has("chapterCount")) {
                continue;
            }
            BookExtraInfo info = new BookExtraInfo();
            info.setBookId(b.get("id").getAsString());
            info.setChapterCount(b.get("chapterCount").getAsInt());
            info.setUpdateTime(System.currentTimeMillis());
            // When create returns false, that book is left out of the result, so the map can be
            // smaller than the server list.
            if (BookExtraInfoDao.create(info)) {
                counts.put(info.getBookId(), info.getChapterCount());
            }
        }
        return counts;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
