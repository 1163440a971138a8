/*
 * Clears the reading screen's per-chapter comment-count cache held by CommentCountTask.
 */
package com.pelverix.task;

/**
 * 阅读界面用的缓存：关闭阅读界面时释放
 */
public class ReaderTaskManager {

    /**
     * 清掉阅读界面的缓存（章节评论数）
     */
    public static void release() {
        CommentCountTask.clearCache();
    }
}
