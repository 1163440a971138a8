/*
 * Displays a PDF book page by page. onCreate resolves the book's local file and opens it read-only
 * into a PdfRenderer, and a ListView adapter renders each shown page into a bitmap as wide as the
 * list. The descriptor and the renderer live in fields for the activity's lifetime and are closed
 * in onDestroy. If the file cannot be opened, an error message replaces the list.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.util.AnalyticsUtil;

import java.io.File;

/**
 * PDF 阅读：逐页显示书的本地文件（导入的文件或下载的文件），从 "book_index" 页起
 */
public class PDFBrowseActivity extends ShelfPageActivity {

    private static final String EXTRA_BOOK = "book";

    private PdfRenderer renderer;

    private ParcelFileDescriptor fd;

    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, PDFBrowseActivity.class);
        intent.putExtra(EXTRA_BOOK, book);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Book book = (Book) getIntent().getSerializableExtra(EXTRA_BOOK);
        // Without a book there is nothing to show, so the screen closes at once.
        if (book == null) {
            finish();
            return;
        }
        setPageTitle(book.getBookTitle());
        // Imported books keep their file location in the book URL; other books use the path
        // derived by AnalyticsUtil.
        String path = book.isImportedBook() ? book.getBookURL() : AnalyticsUtil.getBookPath(book);
        try {
            fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
        } catch (Exception e) {
            showEmpty(getString(R.string.shelf_page_pdf_failed));
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return renderer.getPageCount();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PDFBrowseActivity.this);
                iv.setAdjustViewBounds(true);
                // Before the list has a width, pages are rendered 720 px wide.
                iv.setImageBitmap(render(position, parent.getWidth() > 0 ? parent.getWidth() : 720));
                return iv;
            }
        });
        setContent(list);
        // Negative indices are clamped to page 0.
        list.setSelection(Math.max(0, getIntent().getIntExtra("book_index", 0)));
    }

    /**
     * PdfRenderer allows one open page at a time. Synchronizing here and closing the page in
     * finally keep that true even when rendering throws.
     */
    private synchronized Bitmap render(int index, int width) {
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            // Keeps the page's aspect ratio. For example, a 612×792 page at width 720 gives
            // 720*792/612 = 931 px tall. Math.max guards against a zero width or height.
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The white fill gives pages with no background of their own a white background
            // instead of a transparent one.
            bm.eraseColor(Color.WHITE);
            page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bm;
        } finally {
            page.close();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (renderer != null) {
                // The renderer is closed before the descriptor it reads from; close errors are
                // swallowed so super.onDestroy always runs.
                renderer.close();
            }
            if (fd != null) {
                fd.close();
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
