/*
 * Fetches a book's file from its URL and stores it at the book's local path, either on the
 * caller's thread or through the task pool, where the book is also put on the shelf. download
 * writes the bytes to a sibling "_tmp" file and only then renames it over the target, deleting any
 * existing target first. startDownload runs download inside a Task whose id is the book id. It
 * then looks the book up through the injected BookDao and saves it only when it is not already
 * stored, so a repeated download keeps the stored record.
 */
package com.pelverix.task;

import common.FileUtil;
import common.StringUtil;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskCallback;
import com.core.sdk.task.TaskManager;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.AnalyticsUtil;

import java.io.ByteArrayInputStream;
import java.io.File;

import roboguice.RoboGuice;
import services.ServerApi;

/**
 * 书文件的下载（epub、txt、pdf 等文件书；在线书没有文件）
 */
public class BookDownloadHelper {

    private static final String TAG = "BookDownloadHelper";

    /**
     * 把书文件下载到 AnalyticsUtil.getBookPath(book)（阻塞，在工作线程调用）。
     * 先写临时文件，完整后才改名，中断的下载不会留在书的路径上。
     *
     * @return 下载了文件；在线书或没有文件地址时为false
     */
    public static boolean download(Book book) throws Exception {
        // Online books and books without a URL have no file, so false here means nothing was
        // fetched or written.
        if (book == null || book.isOnLineBook() || StringUtil.isEmpty(book.getBookURL())) {
            return false;
        }
        // The whole file is held in memory before anything is written to disk.
        byte[] bytes = ServerApi.download(book.getBookURL());
        String path = AnalyticsUtil.getBookPath(book);
        String tmpPath = path + "_tmp";
        FileUtil.saveFileForInputStream(tmpPath, new ByteArrayInputStream(bytes));
        File tmp = new File(tmpPath);
        File target = new File(path);
        // The old file is removed before the rename, so for a moment the book path has no file.
        if (target.exists()) {
            target.delete();
        }
        // When the rename does not succeed, done is false and the "_tmp" file stays where it was
        // written.
        boolean done = tmp.renameTo(target);
        Logger.i(TAG, "download book " + book.getBookID() + ", bytes=" + bytes.length + ", saved=" + done);
        return done;
    }

    /**
     * 在任务池中下载书并放上书架（任务id为书id），结果经 callback 在UI线程送回（书架的刷新由 callback 决定）
     *
     * @param sender 发起下载的一方
     */
    public static void startDownload(final MessageSender sender, TaskCallback<Book> callback, final Book book) {
        TaskManager.submit(new Task<Book>(book.getBookID(), callback) {
            @Override
            protected Book execute() throws Exception {
                // The boolean result is not used, so the shelf entry below is saved even when no
                // file was fetched, for example for an online book.
                download(book);
                BookDao bookDao = RoboGuice.getInjector(BaseApplication.getAppContext()).getInstance(BookDao.class);
                Book old = bookDao.getBook(book.getBookID());
                // A book already on the shelf is returned as stored, keeping its source and
                // download time. A new book gets source 1 and the current time before it is saved.
                if (old == null) {
                    book.setBookFrom(1);
                    book.setDownloadTime(System.currentTimeMillis());
                    bookDao.saveBook(book);
                }
                return old != null ? old : book;
            }
        });
    }
}
