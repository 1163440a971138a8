/*
 * Downloads one online chapter's text through PayService, writes it to the chapter cache path,
 * then sends an event to the sender. addToDownload guards against duplicates with a shared set
 * keyed by book id and chapter id, and submits a task only when the key was not already there.
 * execute removes the key in a finally block, so the chapter can be requested again after success
 * or failure. The text is written to a "_tmp" sibling file and then renamed over the target.
 */
package com.pelverix.task;

import common.FileUtil;

import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskCallback;
import com.core.sdk.task.TaskManager;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.service.SettingService;
import com.pelverix.util.AnalyticsUtil;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import services.PayService;

/**
 * 下载在线书的一章到本地缓存（AnalyticsUtil.getChapterFilePath，UTF-8 正文）。付费章节须已买，服务器才给正文。
 * 下载完成后向 sender 发 SettingService.eventCodeChapterDownloaded（data 为章节id）。
 */
public class DownloadTask extends Task<Chapter> {

    private static final String TAG = "DownloadTask";

    /**
     * 排队或下载中的章节（书id/章节id），同一章只下载一次
     */
    private static final Set<String> running = ConcurrentHashMap.newKeySet();

    private final MessageSender sender;

    private final Chapter chapter;

    private final Book book;

    private DownloadTask(MessageSender sender, TaskCallback<Chapter> callback, Chapter chapter, String userId, Book book) {
        // The task id includes the user id, while the running set below is keyed by book and
        // chapter only.
        super(userId + "/" + book.getBookID() + "/" + chapter.getId(), callback);
        this.sender = sender;
        this.chapter = chapter;
        this.book = book;
    }

    /**
     * 把一章加入下载
     *
     * @param callback 下载的进度与结果，可为null
     * @param userId   下载的用户
     * @return 加入了（已在下载中时为false）
     */
    public static boolean addToDownload(MessageSender sender, TaskCallback<Chapter> callback, Chapter chapter, String userId, Book book) {
        if (chapter == null || book == null) {
            return false;
        }
        String key = book.getBookID() + "/" + chapter.getId();
        // add returns false when the key is already present. The check and the insert are one step
        // on the concurrent set, so two callers cannot both pass for the same chapter.
        if (!running.add(key)) {
            return false;
        }
        TaskManager.submit(new DownloadTask(sender, callback, chapter, userId, book));
        return true;
    }

    @Override
    protected Chapter execute() throws Exception {
        String key = book.getBookID() + "/" + chapter.getId();
        try {
            String content = new PayService().loadChapterContent(book.getBookID(), chapter.getId());
            String path = AnalyticsUtil.getChapterFilePath(book.getBookID(), chapter.getId());
            FileUtil.saveFileForText(path + "_tmp", content);
            File target = new File(path);
            // Deleting first clears the target path for the rename.
            target.delete();
            new File(path + "_tmp").renameTo(target);
            Logger.i(TAG, "chapter " + key + " saved, length=" + content.length());
        } finally {
            // The key is removed whether or not the download succeeded. On failure, the exception
            // leaves execute before the event is sent.
            running.remove(key);
        }
        // The event goes out only after a successful save and only when a sender was given; its
        // data is the chapter id.
        if (sender != null) {
            Event event = new Event(EventType.any, SettingService.eventCodeChapterDownloaded);
            event.setData(chapter.getId());
            sender.sendEvent(event);
        }
        return chapter;
    }
}
