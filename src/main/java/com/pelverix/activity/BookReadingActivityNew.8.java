package com.pelverix.activity;

import common.DensityUtil;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.iflytek.cloud.SpeechUtility;
import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.BookNoteDao;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.AddBookmarkTask;
import com.pelverix.task.CheckBookExistsTask;
import com.pelverix.task.DownloadTask;
import com.pelverix.task.online.LoadBuyedMapTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SearchModel;
import com.pelverix.util.SpeechSynthesizer;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdvertListener;
import enums.BookStatus;
import enums.LoadType;
import network.NetworkState;
import reader.page.ActivityCallback;
import reader.page.PageBuilder;
import theme.ThemeManager;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        ActivityCallback, NoteHandler, ReaderListener {

    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());


    /**
     * Shared by every instance of the activity and read by the key handlers. While it is null,
     * volume keys keep their normal system behaviour.
     */
    private static volatile ReadStyle currentStyle = null;

    private volatile SpeechSynthesizer speechSynthesizer;

    private SpeechSynthesisListener readerState;

    /**
     * Shared by every instance. addBookmark indexes it by the current record's chapter index, so
     * it must match the chapters of the book being read.
     */
    private static List<ChapterInfo> chapterList = null;

    @InjectView(R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;

    @InjectView(R.id.act_book_reading_grobal_progress_tv)
    TextView globalProgressText;

    @Inject
    BookNoteDao bookNoteDao;

    ImageView bgImage;

    Bitmap shareBitmap;

    @InjectView(R.id.layout_reader_share_top_scroll_view)
    ScrollView shareScrollView;

    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertImage;

    AdHandle adBanner;

    @InjectView(R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;

    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertBannerImage;

    SecondaryTitle advertConfig;

    @InjectView(R.id.layout_reader_bottom_menu_top_layout)
    View bottomMenuTop;
    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;

    @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
    RadioGroup shareRadioGroup;

    @InjectView(R.id.layout_reader_share_root_layout)
    View shareRootLayout;

    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoading;

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;

    @InjectView(R.id.act_read_sel_start_iv)
    ImageView selectionStartImage;

    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;

    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar daySeekBar;

    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;

    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSettingText;

    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;

    GlobalSearchAdapter searchAdapter = null;

    private AtomicBoolean audioChanged;

    ReadingHelper menuHelper;


    private String bookDetailText;

    AdClickForwarder adClickForwarder;

    AltBannerListener altBannerListener;

    AdEventLoader adEventLoader;

    MessageCallback messageCallback;

    /**
     * getStartPage and getEndPage return the values passed in as startChapter and endChapter.
     * selected starts at 0 until setSelected is called.
     */
    private static class ReadingPosition implements Serializable {

        private static final long serialVersionUID = 1L;

        private int startChapter, endChapter;
        private int startOffset, endOffset;

        private int selected = 0;

        private int wordCount;

        public ReadingPosition(int startChapter, int endChapter, int startOffset, int endOffset, int wordCount) {
            super();
            this.startChapter = startChapter;
            this.endChapter = endChapter;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.wordCount = wordCount;
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        public int getStartPage() {
            return startChapter;
        }

        public int getEndPage() {
            return endChapter;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getEndOffset() {
            return endOffset;
        }

        public int getWordCount() {
            return wordCount;
        }

    }


    /**
     * Holds the adapter through a weak reference, so queued search results do not keep it alive.
     * Messages are dropped once it has been collected, or if it was constructed with null.
     */
    public static class SearchResultHandler extends Handler {


        private WeakReference<GlobalSearchAdapter> ref_adapter = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            super();
            if (adapter != null) {
                ref_adapter = new WeakReference<GlobalSearchAdapter>(adapter);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ref_adapter == null || ref_adapter.get() == null) return;
            GlobalSearchAdapter adapter = this.ref_adapter.get();
            // a single search hit to append to the list
            if (msg.what == 1380095568) {
                SearchModel.SearchResultItem item = (SearchModel.SearchResultItem) msg.obj;
                adapter.addItem(item, null);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                // Bundle.getInt yields 0 when "level" is absent, so the battery view would show
                // empty.
                int level = intent.getExtras().getInt("level");
                BookReadingActivityNew.this.batteryView.setPower(level);
            }
        }
    }


    @Override
    public void onCopyText(String text) {
        ToastUtil.show(this, "文本复制成功", 1);
    }

    @Override
    public void onAddNote(String text, Note note) {
        // Action type 1 marks a note and 2 marks an underline. fillNoteFields sets the book id
        // again whenever the current book is non-null.
        note.setActionType(1);
        note.setCreateTime(System.currentTimeMillis());
        note.setBookId(getCurrentBook().getBookID());
        fillNoteFields(note);
        Intent intent = BookNoteAddActivity.createIntent(this, note);
        startActivityForResult(intent, 11);
    }

    private void fillNoteFields(Note note) {
        Book book = getCurrentBook();
        if (note != null && book != null) {
            note.setBookTitle(book.getBookTitle());
            note.setBookAuthor(book.getBookAuthor());
            note.setBookCoverUrl(book.getBookCoverURL());
            // Book origin 0 or 1 is stored as "1". Every other origin is stored as "0".
            if (book.getBookFrom() == 1 || book.getBookFrom() == 0) {
                note.setBookFrom("1");
            } else {
                note.setBookFrom("0");
            }
            note.setBookId(book.getBookID());
            // Op state 0 is used for new and changed notes. Deletion instead saves op state 2 and
            // keeps the row.
            note.setOpState(0);
            note.setLastModifyTime(System.currentTimeMillis());
        }
    }

    @Override
    public void onUnderline(String text, Note note) {
        note.setActionType(2);
        note.setCreateTime(System.currentTimeMillis());
        note.setBookId(getCurrentBook().getBookID());
        fillNoteFields(note);
        if (bookNoteDao != null) {
            try {
                bookNoteDao.saveOrUpdate(note);
                // The underline is registered with the page builder before the reload, so the
                // redrawn page shows it.
                PageBuilder.addNote(note);

                reloadCurrentPage(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onTranslate(String text) {
        if (text == null || text.trim().length() == 0) return;
        if (NetworkUtil.isAvailable(this)) {
            startActivity(TranslationActivity.createIntent(this, cleanText(text)));
        } else {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
        }
    }

    /**
     * Strips markup rather than decoding it. Numeric entities vanish entirely, and full-width
     * spaces are removed. For example, "A&amp;B##p#&#38;" becomes "AB".
     */
    private static String cleanText(String t) {
        t = t.replaceAll("&([.]);", "");
        t = t.replace("&amp;", "");
        t = t.replace("&quot;", "");
        t = t.replace("\\”", "");
        t = t.replaceAll("　", "");
        t = t.replaceAll("##p#", "");
        t = t.replaceAll("&#(\\d+);", "");
        return t;
    }

    String chapterTitle;

    @Override
    public void onShareText(String text) {
        // The selected text is kept in chapterTitle for the share view.
        chapterTitle = text;
        Logger.e(tag, "onShareClick(),text=" + text);
        // The book detail is loaded first when it is not cached yet. Otherwise the share view is
        // built for the currently checked layout.
        if (StringUtil.isEmpty(bookDetailText)) {
            loadBookDetail();
        } else {
            inflateShareView(shareRadioGroup.getCheckedRadioButtonId());
        }
    }

    @Override
    public void onDeleteNote(Note _note) {
        if (bookNoteDao != null) {
            try {
                _note.setOpState(2);
                _note.setLastModifyTime(System.currentTimeMillis());
                bookNoteDao.saveOrUpdate(_note);
                reloadCurrentPage(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only ad clicks are acted on; they are reported as a chapter-content click.
     */
    private class MessageCallback implements AdvertListener {

        @Override
        public void onAdFailed(String errorCode) {

        }

        @Override
        public void onAdShown() {
        }

        @Override
        public void onAdLoaded(Object ad) {
        }

        @Override
        public void onAdClicked(Object ad) {
            BookReadingActivityNew.this.reportChapterContentClick();
        }
    }

}
