/*
 * Posts a list of chapter ids to /comment/count and stores each returned count in a process-wide
 * map, then answers with chapterKey's count as text. The map outlives each task, so counts from
 * earlier requests stay until clearCache is called, and getCachedCount reads them without a
 * request.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import services.ServerApi;

/**
 * 取章节的评论数（服务器 /comment/count），记在缓存里。结果为 chapterKey 那一章的评论数（文字）
 */
public class CommentCountTask extends BaseRoboAsyncTask<String> {

    private static final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

    private final List<String> chapterIds;

    private final String chapterKey;

    public CommentCountTask(Context context, List<String> chapterIds, String chapterKey) {
        super(context);
        this.chapterIds = chapterIds;
        this.chapterKey = chapterKey;
    }

    /**
     * @return 缓存的评论数，还没取过时为 -1
     */
    public static int getCachedCount(String chapterId) {
        // -1 covers both a null id and an id the server has never returned.
        Integer count = chapterId == null ? null : counts.get(chapterId);
        return count == null ? -1 : count;
    }

    /**
     * 清掉缓存的评论数
     */
    public static void clearCache() {
        counts.clear();
    }

    public String getChapterKey() {
        return chapterKey;
    }

    @Override
    protected String run() throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("chapterIds", chapterIds);
        JsonElement data = ServerApi.post("/comment/count", body);
        if (data != null && data.isJsonObject()) {
            JsonObject map = data.getAsJsonObject();
            // Every key in the reply is stored, not only the requested ids. A reply that is not a
            // JSON object leaves the cache unchanged.
            for (String id : map.keySet()) {
                counts.put(id, map.get(id).getAsInt());
            }
        }
        int count = getCachedCount(chapterKey);
        // A missing count gives null rather than "-1". For example, when the server returned 12
        // for chapterKey, the result is "12".
        return count < 0 ? null : String.valueOf(count);
    }
}
