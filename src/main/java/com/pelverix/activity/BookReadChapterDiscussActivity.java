package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import com.pelverix.model.Book;

/**
 * 章节讨论（阅读界面打开）
 */
public class BookReadChapterDiscussActivity extends ReaderSubPageActivity {

    public static Intent createIntent(Context context, String bookId, String chapterId, Book book) {
        Intent intent = new Intent(context, BookReadChapterDiscussActivity.class);
        intent.putExtra(KEY_TITLE, book != null ? book.getBookTitle() : "");
        intent.putExtra("book_id", bookId);
        intent.putExtra("chapter_id", chapterId);
        intent.putExtra("book", book);
        return intent;
    }
}
