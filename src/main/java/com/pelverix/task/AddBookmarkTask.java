/*
 * Saves a bookmark for the reading position in a ReadRecord, storing it as a JSON array string
 * under the book id in private "bookmarks" preferences. It reads the array, drops any entry with
 * the same chapter index, showable index and offset, appends the new entry with chapter id, title
 * and current time, and writes the array back.
 */
package com.pelverix.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;

/**
 * 在当前位置加书签：按书存在本地（章节、位置、章节标题、时间），同一位置只存一个。结果为 true
 */
public class AddBookmarkTask extends BaseRoboAsyncTask<Object> {

    private final ReadRecord record;

    private final String bookId;

    private final String title;

    private final String chapterId;

    public AddBookmarkTask(Context context, ReadRecord record, String bookId, String title, String chapterId) {
        super(context);
        this.record = record;
        this.bookId = bookId;
        this.title = title;
        this.chapterId = chapterId;
    }

    @Override
    protected Object run() throws Exception {
        SharedPreferences prefs = getContext().getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
        // A book with no bookmarks starts from an empty array.
        String saved = prefs.getString(bookId, "[]");
        JsonArray marks = JsonParser.parseString(saved).getAsJsonArray();
        JsonArray kept = new JsonArray();
        for (int i = 0; i < marks.size(); i++) {
            JsonObject m = marks.get(i).getAsJsonObject();
            // Each stored entry must carry all three numeric fields, since each one is read with
            // getAsInt.
            boolean same = m.get("chapterIndex").getAsInt() == record.getChapterIndex()
                    && m.get("startShowableIndex").getAsInt() == record.getStartShowableIndex()
                    && m.get("startIndexOfShowable").getAsInt() == record.getStartIndexOfShowable();
            if (!same) {
                kept.add(m);
            }
        }
        JsonObject mark = new JsonObject();
        mark.addProperty("chapterIndex", record.getChapterIndex());
        mark.addProperty("startShowableIndex", record.getStartShowableIndex());
        mark.addProperty("startIndexOfShowable", record.getStartIndexOfShowable());
        mark.addProperty("chapterId", chapterId);
        mark.addProperty("title", title);
        mark.addProperty("time", System.currentTimeMillis());
        // The new entry is appended last, so re-marking a position moves its bookmark to the end.
        kept.add(mark);
        // apply saves asynchronously, so the task returns without waiting for the disk write.
        prefs.edit().putString(bookId, kept.toString()).apply();
        return Boolean.TRUE;
    }
}
