/*
 * Adds a "position" extra to the web comic page's launch Intent; loading the book's address is
 * inherited from CartoonReadingH5Activity.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;

import com.pelverix.model.Book;

/**
 * 漫画阅读：打开书的地址，从书架上的位置 position 起（记在 "position"）
 */
public class CartoonReadingActivity extends CartoonReadingH5Activity {

    public static Intent buildIntent(Activity activity, Book book, int position) {
        Intent intent = new Intent(activity, CartoonReadingActivity.class);
        intent.putExtra(EXTRA_BOOK, book);
        intent.putExtra("position", position);
        return intent;
    }
}
