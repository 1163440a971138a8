package com.pelverix.activity;

import analytics.BookActionRecorder;
import analyticsmodel.BookAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.core.ReadStyleConverter;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.ReadTheme;
import com.pelverix.model.ReadingExtra;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookInfoUpdateTask;
import com.pelverix.task.BookOpenTask;
import com.pelverix.task.FattenedBookTask;
import com.pelverix.task.LoadBookByIdTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.ReaderTaskManager;
import com.pelverix.task.online.ChapterListUpdateTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SearchModel;
import com.pelverix.util.SpeechSynthesizer;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdvertListener;
import common.DensityUtil;
import common.StringUtil;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import reader.page.ActivityCallback;
import reader.page.PageBuilder;
import theme.ThemeManager;
import tracking.ActionType;
import tracking.AppPage;
import app.data.model.UploadManager;

import roboguice.inject.InjectView;

/**
 * Reading screen; the listener interfaces route clicks, touches, grid picks, radio changes,
 * seek-bar moves, page callbacks, notes and reader events here.
 */
public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback, NoteHandler, ReaderListener {

    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());
    /**
     * Static, so shared by every instance of this activity; onDestroy sets it back to null, and
     * code reading it must handle null.
     */
    private static volatile ReadStyle currentStyle = null;
    @InjectView(com.pelverix.R.id.layout_reader_progress_chapter_next)
    View chapterNextView;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;
    @Inject
    ReadRecordDao bookRepository;
    ImageView bgImage;

    @InjectView(com.pelverix.R.id.act_book_reading_gdt_banner_group)
    RelativeLayout adContainer;

    AdHandle adBanner;
    ReadingExtra readingExtra;

    @InjectView(com.pelverix.R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;
    @InjectView(com.pelverix.R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(com.pelverix.R.id.act_book_reading_progress_loading)
    View progressLoading;
    @InjectView(com.pelverix.R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    @InjectView(com.pelverix.R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar loadBar;
    @InjectView(com.pelverix.R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar loadBarNight;

    private String bookId;

    @InjectView(com.pelverix.R.id.act_read_sel_end_iv)
    ImageView selEndIv;
    @InjectView(com.pelverix.R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;
    @InjectView(com.pelverix.R.id.layout_reader_style_seekbar_night)
    SeekBar nightSeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGridView;
    FontThemeAdapter fontThemeAdapter;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYuyin;
    private long autoHideDelayMs;

    private volatile SpeechSynthesizer speechSynthesizer;

    private volatile PageInfo activeTask;

    ScheduledFuture scheduledFuture;
    SparseArray<TextView> chapterTexts;
    private int shareBgIndex;

    /**
     * Used for the chapter-end ad; only clicks are forwarded, and load, failure and close are
     * ignored.
     */
    private class AdEventLoader implements AdvertListener {

        @Override
        public void onAdLoaded(Object obj) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClick(Object obj) {
            reportChapterEndClick();
        }

        @Override
        public void onAdClose() {

        }
    }

    /**
     * Used for the in-chapter ad; only clicks are reported.
     */
    private class AdEventReceiver implements AdvertListener {

        @Override
        public void onAdLoaded(Object obj) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClick(Object obj) {
            reportChapterContentClick();
        }

        @Override
        public void onAdClose() {

        }
    }

    /**
     * Used for the interstitial ad; the clicked object is passed through to the report.
     */
    private class AdClickForwarder implements AdvertListener {

        @Override
        public void onAdLoaded(Object obj) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClick(Object obj) {
            reportInterstitialClick(obj);
        }

        @Override
        public void onAdClose() {

        }
    }

    /**
     * Holds a span of text from a start chapter and offset to an end chapter and offset, with its
     * word count and a selected flag that starts at 0.
     */
    private static class ReadingPosition implements Serializable {

        /**
         * Fixed serial id, so stored forms stay readable while the field set stays compatible.
         */
        private static final long serialVersionUID = 1L;

        private int startChapter;

        private int endChapter;

        private int startOffset;

        private int endOffset;

        private int selected = 0;

        private int wordCount;

        public ReadingPosition(int startChapter, int endChapter, int startOffset,
                               int endOffset, int wordCount) {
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

        /**
         * Returns the start chapter index, not a page index.
         */
        public int getStartPage() {
            return startChapter;
        }

        /**
         * Returns the end chapter index.
         */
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
     * Keeps the adapter behind a weak reference so pending messages do not keep it alive; with a
     * null or collected adapter, every message is dropped.
     */
    public static class SearchResultHandler extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            if (adapter != null) {
                adapterRef = new WeakReference<GlobalSearchAdapter>(adapter);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (adapterRef == null || adapterRef.get() == null) {
                return;
            }

            GlobalSearchAdapter adapter = adapterRef.get();
            // Any other message code is ignored.
            switch (msg.what) {
                // a single search result is delivered in msg.obj
                case 1380095568:
                    SearchModel.SearchResultItem item = (SearchModel.SearchResultItem) msg.obj;
                    adapter.addItem(item, null);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {

        /**
         * Only battery-change broadcasts update the indicator; others are ignored.
         */
        @Override
        public void onReceive(Context c, Intent i) {
            if (android.content.Intent.ACTION_BATTERY_CHANGED.equals(i.getAction())) {
                int current = i.getExtras().getInt("level");
                batteryView.setPower(current);
            }
        }
    }
}
