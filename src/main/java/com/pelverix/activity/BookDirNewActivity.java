package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import com.pelverix.model.Book;

/**
 * 目录、书签与笔记（阅读界面打开）
 */
public class BookDirNewActivity extends ReaderSubPageActivity {

    /**
     * @param chapterIndex 当前所在的章节
     */
    public static Intent createIntent(Context context, Book book, int chapterIndex) {
        Intent intent = new Intent(context, BookDirNewActivity.class);
        intent.putExtra(KEY_TITLE, book.getBookTitle());
        intent.putExtra("book", book);
        intent.putExtra("index", chapterIndex);
        return intent;
    }
}
