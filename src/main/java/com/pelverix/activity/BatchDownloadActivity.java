package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import com.pelverix.model.Book;

/**
 * 批量下载章节（阅读界面打开）
 */
public class BatchDownloadActivity extends ReaderSubPageActivity {

    /**
     * @param chapterId 从这一章起
     */
    public static Intent createIntent(Context context, Book book, String chapterId) {
        Intent intent = new Intent(context, BatchDownloadActivity.class);
        intent.putExtra(KEY_TITLE, book.getBookTitle());
        intent.putExtra("book", book);
        intent.putExtra("chapter_id", chapterId);
        return intent;
    }

    /**
     * @param chapterIndex 从这一章起
     */
    public static Intent createIntent(Context context, Book book, int chapterIndex) {
        Intent intent = new Intent(context, BatchDownloadActivity.class);
        intent.putExtra(KEY_TITLE, book.getBookTitle());
        intent.putExtra("book", book);
        intent.putExtra("index", chapterIndex);
        return intent;
    }
}
