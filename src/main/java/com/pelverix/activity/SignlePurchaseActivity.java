/*
 * Builds the intent for the single-chapter purchase page. The title is the chapter title, or the
 * book title when chapter is null, and the book and chapter go in as extras.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;

/**
 * 单章购买（阅读界面打开）
 */
public class SignlePurchaseActivity extends ReaderSubPageActivity {

    public static Intent createIntent(Context context, Book book, Chapter chapter) {
        Intent intent = new Intent(context, SignlePurchaseActivity.class);
        intent.putExtra(KEY_TITLE, chapter != null ? chapter.getTitle() : book.getBookTitle());
        intent.putExtra("book", book);
        intent.putExtra("chapter", chapter);
        return intent;
    }
}
