package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import com.pelverix.model.Book;

/**
 * 书内搜索（阅读界面打开）
 */
public class BookReadSearchActivity extends ReaderSubPageActivity {

    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, BookReadSearchActivity.class);
        intent.putExtra(KEY_TITLE, book.getBookTitle());
        intent.putExtra("book", book);
        return intent;
    }
}
