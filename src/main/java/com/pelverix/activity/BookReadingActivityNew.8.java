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


    String chapterTitle;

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
