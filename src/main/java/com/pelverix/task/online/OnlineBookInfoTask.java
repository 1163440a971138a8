/*
 * Posts the books' IDs to /books/update and maps each returned info by its book ID. run never sets
 * hasUpdate; callers set it with setHasUpdate and read it back.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroupInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.ServerApi;

/**
 * 取在线书的更新信息（服务器 /books/update），按书id给出
 */
public class OnlineBookInfoTask extends BaseRoboAsyncTask<Object> {

    private final List<Book> books;

    /**
     * Volatile since it may be written and read on different threads.
     */
    private volatile boolean hasUpdate = false;

    public OnlineBookInfoTask(Context context, List<Book> books) {
        super(context);
        this.books = books;
    }

    @Override
    protected Object run() throws Exception {
        return fetchInfoMap();
    }

    /**
     * @return 书id到更新信息
     */
    protected Map<String, BookGroupInfo> fetchInfoMap() throws Exception {
        StringBuilder ids = new StringBuilder();
        for (Book b : books) {
            // IDs are joined with ":::"; books 12 and 34 give "12:::34", and an empty list gives
            // "".
            if (ids.length() > 0) {
                ids.append(":::");
            }
            ids.append(b.getBookID());
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("ids", ids.toString());
        List<BookGroupInfo> infos = ServerApi.post("/books/update", body, new TypeToken<List<BookGroupInfo>>() {
        }.getType());
        Map<String, BookGroupInfo> map = new HashMap<String, BookGroupInfo>();
        for (BookGroupInfo info : infos) {
            // If two infos share a book ID, the later one wins.
            map.put(info.getBookId(), info);
        }
        return map;
    }

    /**
     * 记下取回的书中有没有新章节
     */
    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public boolean hasUpdate() {
        return hasUpdate;
    }
}
