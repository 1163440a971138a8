/*
 * Opens a book's address in a WebView filling the page, with JavaScript enabled, and closes at
 * once if the Intent carries no book.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelverix.model.Book;

import ad.AdParams;

/**
 * 网页漫画：在网页中打开书的地址（bookURL）
 */
public class CartoonReadingH5Activity extends ShelfPageActivity {

    /**
     * Protected so the subclass's buildIntent writes the book under the same key this onCreate
     * reads.
     */
    protected static final String EXTRA_BOOK = "book";

    public static Intent buildIntent(Activity activity, Book book) {
        Intent intent = new Intent(activity, CartoonReadingH5Activity.class);
        intent.putExtra(EXTRA_BOOK, book);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Book book = (Book) getIntent().getSerializableExtra(EXTRA_BOOK);
        if (book == null) {
            finish();
            return;
        }
        setPageTitle(book.getBookTitle());
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        web.setWebViewClient(new WebViewClient());
        setContent(web);
        // The book's address goes through AdParams.resolveUrl before loading.
        web.loadUrl(AdParams.resolveUrl(book.getBookURL()));
    }
}
