package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import com.pelverix.model.Book;
import com.pelverix.core.ReadStyle;

/**
 * 更多阅读设置（阅读界面打开）
 */
public class BookReadSetting extends ReaderSubPageActivity {

    public static Intent createIntent(Context context, ReadStyle readStyle, Book book) {
        Intent intent = new Intent(context, BookReadSetting.class);
        intent.putExtra(KEY_TITLE, "更多设置");
        intent.putExtra("read_style", readStyle);
        intent.putExtra("book", book);
        return intent;
    }
}
