/*
 * Builds the set of a book's bought chapter IDs as a HashMap whose values are all "". The local
 * record is read and written through OnlineBookOpenTask's file helpers. The reading screen's buy
 * history is updated through BookReadingActivityNew's static methods. addBought is the entry point
 * after a purchase or unlock.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.HashMap;
import java.util.List;

import enums.LoadType;
import services.PayService;

/**
 * 当前用户在一本书已买（或已解锁）的章节。结果为 章节id → "" 的表（HashMap）。
 * load_by_file 只读本地记的；load_by_auto 向服务器取并记到本地，取不到时用本地记的
 */
public class LoadBuyedMapTask extends BaseRoboAsyncTask<Object> {

    private final String bookId;

    private final LoadType loadType;

    public LoadBuyedMapTask(Context context, String bookId, LoadType loadType) {
        super(context);
        this.bookId = bookId;
        this.loadType = loadType;
    }

    /**
     * 买到（或解锁）了几章：记到本地的已购记录，正在读这本书时也记到阅读界面
     */
    public static void addBought(String bookId, List<String> chapterIds) {
        if (bookId == null || chapterIds == null || chapterIds.isEmpty()) {
            return;
        }
        OnlineBookOpenTask.addAndSaveBuyedList(chapterIds, bookId);
        // The reading screen's history is extended only when it is already non-empty.
        if (!BookReadingActivityNew.getBuyHistory().isEmpty()) {
            for (String id : chapterIds) {
                BookReadingActivityNew.addBuyHistory(id);
            }
        }
    }

    @Override
    protected Object run() throws Exception {
        List<String> ids;
        if (loadType == LoadType.load_by_file) {
            ids = OnlineBookOpenTask.getBuyedList(bookId);
        } else {
            try {
                ids = new PayService().loadBoughtChapterIds(bookId);
                // The server list is merged into the file and the file is re-read, so the result
                // is the union of both. Example: local [c1] and server [c2] give {c1, c2}.
                OnlineBookOpenTask.addAndSaveBuyedList(ids, bookId);
                ids = OnlineBookOpenTask.getBuyedList(bookId);
            } catch (Exception e) {
                ids = OnlineBookOpenTask.getBuyedList(bookId);
                // On failure the local list is used, and the server error is rethrown only when
                // that list is empty.
                if (ids.isEmpty()) {
                    throw e;
                }
            }
        }
        HashMap<String, String> map = new HashMap<String, String>();
        for (String id : ids) {
            map.put(id, "");
        }
        return map;
    }

    /**
     * 已购记录取到了（购买页用）
     */
    protected void onLoaded(HashMap<String, String> map) throws Exception {
    }

    /**
     * 已购记录取到了：记到阅读界面
     */
    protected void onBuyHistoryLoaded(HashMap<String, String> map) throws Exception {
        BookReadingActivityNew.setBuyHistory(map);
    }
}
