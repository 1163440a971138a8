/*
 * Shows a book's cover, title, author and description, with read and back buttons. Every starter
 * goes through createIntent(context, bookId, title, from); the Book overload also stores the Book
 * and a read-now flag. onCreate shows a passed Book directly and opens the reader at once when
 * read-now is set. Without a Book it shows the title extra and loads the book by id, keeping the
 * read button disabled until a book arrives. onBookBought is a separate static hook that uploads a
 * purchase record.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.model.ErrorRecord;
import app.data.model.PurchaseRecord;
import app.data.model.UploadManager;
import services.BookService;

/**
 * 书籍详情：封面、书名、作者、简介与“阅读”按钮。书由打开者给出，或按书id从书架（没有时从服务器）取来
 */
public class BookDetailsActivity extends SupperActivity implements View.OnClickListener {

    private static final String EXTRA_BOOK = "book";

    private static final String EXTRA_BOOK_ID = "book_id";

    private static final String EXTRA_TITLE = "book_title";

    private static final String EXTRA_FROM = "from";

    private static final String EXTRA_READ_NOW = "read_now";

    private static final String EXTRA_PAGE = "page";

    /**
     * Holds a HashMap copy of the caller's map, so any Map type can go in as a Serializable extra;
     * its values must be serializable too.
     */
    private static final String EXTRA_STAT = "stat_params";

    private static final String EXTRA_REPORT_PAGES = "report_pages";

    /**
     * Injected field, used only by loadBook to look the book up locally.
     */
    @Inject
    BookDao bookDao;

    /**
     * Null until showBook runs; read() ignores clicks while it is null.
     */
    private Book book;

    private TextView titleView;

    private TextView authorView;

    private TextView descView;

    private ImageView coverView;

    private View readButton;

    /**
     * Opens the details without auto-reading.
     */
    public static void start(Activity activity, Book book) {
        activity.startActivity(createIntent(activity, book, false));
    }

    /**
     * @param record 书的来源记录
     */
    public static void start(Book book, Activity activity, ErrorRecord record) {
        Intent intent = createIntent(activity, book, false);
        // The record is attached only when there is one.
        if (record != null) {
            SupperActivity.attachRecord(record, intent);
        }
        activity.startActivity(intent);
    }

    /**
     * @param page        打开者的页面
     * @param statParams  打开者的统计参数
     * @param reportPages 页面历史
     */
    public static void start(Book book, Activity activity, ErrorRecord record, String page, Map<String, Object> statParams,
                             ArrayList<String> reportPages) {
        Intent intent = createIntent(activity, book, false);
        if (record != null) {
            SupperActivity.attachRecord(record, intent);
        }
        intent.putExtra(EXTRA_PAGE, page);
        if (statParams != null) {
            intent.putExtra(EXTRA_STAT, new HashMap<String, Object>(statParams));
        }
        // reportPages goes in as given, including null.
        intent.putStringArrayListExtra(EXTRA_REPORT_PAGES, reportPages);
        activity.startActivity(intent);
    }

    /**
     * 与 start(Book, Activity, ...) 相同，可从任何 context 打开（如网页）
     *
     * @param page        打开者的页面
     * @param statParams  打开者的统计参数
     * @param reportPages 页面历史
     */
    public static void open(Book book, Context context, ErrorRecord record, String page, Map<String, Object> statParams,
                            ArrayList<String> reportPages) {
        // Unlike start, this takes any Context; createIntent adds NEW_TASK when it is not an
        // Activity.
        Intent intent = createIntent(context, book, false);
        if (record != null) {
            SupperActivity.attachRecord(record, intent);
        }
        intent.putExtra(EXTRA_PAGE, page);
        if (statParams != null) {
            intent.putExtra(EXTRA_STAT, new HashMap<String, Object>(statParams));
        }
        intent.putStringArrayListExtra(EXTRA_REPORT_PAGES, reportPages);
        context.startActivity(intent);
    }

    /**
     * @param from 从哪里打开
     */
    public static Intent createIntent(Context context, String bookId, String title, String from) {
        Intent intent = new Intent(context, BookDetailsActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_FROM, from);
        // Android requires NEW_TASK when an activity is started from a non-Activity context such
        // as a service or application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * @param readNow 打开后直接进入阅读
     */
    public static Intent createIntent(Context context, Book book, boolean readNow) {
        // The Book overload always passes a null from.
        Intent intent = createIntent(context, book.getBookID(), book.getBookTitle(), null);
        intent.putExtra(EXTRA_BOOK, book);
        intent.putExtra(EXTRA_READ_NOW, readNow);
        return intent;
    }

    /**
     * 一本书整本买下了：上传购买记录（书、来源、书价）
     *
     * @param userID 买的用户
     * @param price  书价（金币）
     * @param from   书的来源
     */
    public static void onBookBought(Context context, String userID, String bookId, float price, String from) {
        // Info level, so this line is logged only while the Logger debug flag is on; context and
        // userID are used nowhere else.
        Logger.i("BookDetailsActivity", "book " + bookId + " bought by " + userID);
        PurchaseRecord record = PurchaseRecord.createByBuy3(bookId, from, null);
        // The price is truncated toward zero: 9.9 becomes 9 gold.
        record.setGold((int) price);
        UploadManager.submit(record);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView = (TextView) findViewById(R.id.act_book_details_title);
        authorView = (TextView) findViewById(R.id.act_book_details_author);
        descView = (TextView) findViewById(R.id.act_book_details_desc);
        coverView = (ImageView) findViewById(R.id.act_book_details_cover);
        readButton = findViewById(R.id.act_book_details_read);
        readButton.setOnClickListener(this);
        findViewById(R.id.act_book_details_back).setOnClickListener(this);
        Serializable s = getIntent().getSerializableExtra(EXTRA_BOOK);
        // instanceof also covers a missing extra (null), which takes the load-by-id branch.
        if (s instanceof Book) {
            showBook((Book) s);
            // Read-now applies only to a passed Book; a book loaded by id never opens the reader
            // automatically.
            if (getIntent().getBooleanExtra(EXTRA_READ_NOW, false)) {
                read();
            }
        } else {
            // The title extra is shown while the book loads.
            titleView.setText(getIntent().getStringExtra(EXTRA_TITLE));
            loadBook(getIntent().getStringExtra(EXTRA_BOOK_ID));
        }
    }

    private void showBook(Book b) {
        this.book = b;
        titleView.setText(b.getBookTitle());
        // A null author or description is shown as empty text rather than "null".
        authorView.setText(b.getBookAuthor() == null ? "" : b.getBookAuthor());
        descView.setText(b.getBookDesc() == null ? "" : b.getBookDesc());
        // The placeholder is set first, so a previous cover does not remain while the new one
        // loads.
        coverView.setImageResource(R.drawable.ic_book_default);
        ImageLoaderUtil.loadImage(b.getGenericBookCoverURL(), b, coverView);
        // Re-enables the button that loadBook disabled.
        readButton.setEnabled(true);
    }

    private void loadBook(final String bookId) {
        // With no id, nothing is loaded; the button stays enabled, but read does nothing because
        // book is null.
        if (bookId == null) {
            return;
        }
        readButton.setEnabled(false);
        new BaseRoboAsyncTask<Book>(this) {
            @Override
            protected Book run() throws Exception {
                // The local copy is used first; the server is asked only when it is missing.
                Book b = bookDao.getBook(bookId);
                if (b == null) {
                    List<Book> list = new BookService().loadBooksByIds(bookId);
                    // An empty result gives null, so onSuccess shows nothing and the read button
                    // stays disabled.
                    b = list.isEmpty() ? null : list.get(0);
                }
                return b;
            }

            @Override
            protected void onSuccess(Book b) throws Exception {
                super.onSuccess(b);
                if (b != null) {
                    showBook(b);
                }
            }
        }.execute();
    }

    private void read() {
        if (book == null) {
            return;
        }
        startActivity(BookReadingActivityNew.createOpenBookIntent(this, book));
    }

    @Override
    public void onClick(View v) {
        if (v == readButton) {
            read();
        } else {
            finish();
        }
    }
}
