/*
 * Opens a book in PDFBrowseActivity with the intent that class builds for it.
 */
package com.pelverix.util;

import android.app.Activity;

import com.pelverix.activity.PDFBrowseActivity;
import com.pelverix.model.Book;

/**
 * 打开 PDFV2 格式的书：用应用的PDF阅读界面
 */
public class PdfV2Util {

    public static void open(Activity activity, Book book) {
        activity.startActivity(PDFBrowseActivity.createIntent(activity, book));
    }
}
