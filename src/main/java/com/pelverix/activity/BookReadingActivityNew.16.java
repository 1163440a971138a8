package com.pelverix.activity;

import common.GsonUtil;
import common.LogUtils;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.data.model.UploadManager;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.AdvertListener;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.ChapterUnlockConfig;
import com.pelverix.model.Note;
import com.pelverix.model.OnMyTouchListener;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.service.SettingService;
import com.pelverix.task.LoadAdvertContentTask;
import com.pelverix.task.ResetVideoTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AppUtils;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.SearchModel;
import com.pelverix.util.SpeechSynthesizer;
import com.pelverix.widget.BatteryView;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import reader.page.PageItem;
import reader.PageListener;
import roboguice.inject.InjectView;
import tracking.ActionType;
import tracking.AppPage;

/**
 * Reading screen. It loads the menu banner, handles deep links into a chapter, runs the speech
 * countdown and routes taps on the page.
 */
public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, PageListener, NoteHandler, ReaderListener {
    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());
    @InjectView(com.pelverix.R.id.layout_reader_progress_chapter_pre)
    View chapterPreView;
    @InjectView(com.pelverix.R.id.act_book_reading_battery_tv)
    BatteryView batteryView;
    @InjectView(com.pelverix.R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;
    @InjectView(com.pelverix.R.id.layout_reader_advert_content_iv)
    ImageView advertBannerImage;
    SecondaryTitle advertConfig;
    @InjectView(com.pelverix.R.id.layout_reader_advert_top_banner_iv)
    LinearLayout topBannerIv;
    @InjectView(com.pelverix.R.id.layout_reader_advert_top_banner_ping_bi_view)
    View topBannerBlockView;
    @InjectView(com.pelverix.R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(com.pelverix.R.id.act_book_reading_progress_loading)
    View progressLoading;
    @InjectView(com.pelverix.R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    @InjectView(com.pelverix.R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;
    @InjectView(com.pelverix.R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;
    private String bookId;
    @InjectView(com.pelverix.R.id.act_read_sel_end_iv)
    ImageView selEndIv;
    @InjectView(com.pelverix.R.id.layout_reader_style_root)
    ViewGroup styleRoot;
    @InjectView(com.pelverix.R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduceView;
    @InjectView(com.pelverix.R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;
    @InjectView(com.pelverix.R.id.layout_reader_style_seekbar_day)
    SeekBar styleDaySeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYuyin;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_night)
    View nightView;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_top_left_layout)
    View topLeftLayout;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_title)
    TextView menuTitle;
    private volatile SpeechSynthesizer speechSynthesizer;
    private volatile List<Chapter> chapterList2;
    private volatile AtomicLong autoTurnTime;
    AdClickForwarder bannerListener;
    AltBannerListener altBannerListener;
    private AdPlatform advertSource;
    private AtomicInteger advertState;
    private int pendingChapterIndex;

    /**
     * The four listeners below ignore every callback except clicks. This one reports a click on an
     * in-chapter ad.
     */
    private class AdEventReceiver
    implements AdvertListener {

        @Override
        public void onAdShow(Object object) {
        }

        @Override
        public void onAdFailed(String message) {
        }

        @Override
        public void onAdClick(Object object) {
            BookReadingActivityNew.this.reportChapterContentClick();
        }

        @Override
        public void onAdDismiss() {
        }
    }

    /**
     * Reports a click on the ad shown at the end of a chapter.
     */
    private class AdEventLoader
    implements AdvertListener {

        @Override
        public void onAdShow(Object object) {
        }

        @Override
        public void onAdFailed(String message) {
        }

        @Override
        public void onAdClick(Object object) {
            BookReadingActivityNew.this.reportChapterEndClick();
        }

        @Override
        public void onAdDismiss() {
        }
    }

    /**
     * This listener and AdClickForwarder both report the clicked ad object as an interstitial
     * click.
     */
    private class AltBannerListener
    implements AdvertListener {

        @Override
        public void onAdShow(Object object) {
        }

        @Override
        public void onAdFailed(String message) {
        }

        @Override
        public void onAdClick(Object object) {
            BookReadingActivityNew.this.reportInterstitialClick(object);
        }

        @Override
        public void onAdDismiss() {
        }
    }

    private class AdClickForwarder
    implements AdvertListener {

        @Override
        public void onAdShow(Object object) {
        }

        @Override
        public void onAdFailed(String message) {
        }

        @Override
        public void onAdClick(Object object) {
            BookReadingActivityNew.this.reportInterstitialClick(object);
        }

        @Override
        public void onAdDismiss() {
        }
    }

    /**
     * getStartPage and getEndPage return the chapter fields. selected is not set by the
     * constructor and starts at 0.
     */
    private static class ReadingPosition
    implements Serializable {
        private static final long serialVersionUID = 1L;
        private int startChapter;
        private int endChapter;
        private int startOffset;
        private int endOffset;
        private int wordCount;
        private int selected = 0;

        public ReadingPosition(int startChapter, int endChapter, int startOffset, int endOffset, int wordCount) {
            this.startChapter = startChapter;
            this.endChapter = endChapter;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.wordCount = wordCount;
        }

        public int getSelected() {
            return this.selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        public int getStartPage() {
            return this.startChapter;
        }

        public int getEndPage() {
            return this.endChapter;
        }

        public int getStartOffset() {
            return this.startOffset;
        }

        public int getEndOffset() {
            return this.endOffset;
        }

        public int getWordCount() {
            return this.wordCount;
        }
    }

    /**
     * Holds the adapter weakly, so queued messages do not keep it alive. A null adapter at
     * construction makes every message a no-op.
     */
    public static class SearchResultHandler
    extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter globalSearchAdapter) {
            if (globalSearchAdapter != null) {
                this.adapterRef = new WeakReference<GlobalSearchAdapter>(globalSearchAdapter);
            }
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (this.adapterRef == null || this.adapterRef.get() == null) {
                return;
            }
            GlobalSearchAdapter globalSearchAdapter = this.adapterRef.get();
            // Only this message code is handled. Each message adds one result and refreshes the
            // list.
            if (message.what == 1380095568) {
                globalSearchAdapter.addItem((SearchModel.SearchResultItem)message.obj, null);
                globalSearchAdapter.notifyDataSetChanged();
            }
        }
    }

    private class BatteryReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only battery change broadcasts are handled. The raw "level" extra is passed on as
            // is.
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                int level = intent.getExtras().getInt("level");
                BookReadingActivityNew.this.batteryView.setPower(level);
            }
        }
    }

    /**
     * Serializable so it can be stored with the excerpt it carries. run only logs the share event.
     */
    private static class ExcerptShareTask
    implements Serializable,
    Runnable {
        private String excerpt;

        public ExcerptShareTask(String excerpt) {
            this.excerpt = excerpt;
        }

        @Override
        public void run() {
            AppUtils.onSimpleEvent("Read_Excerpt_Share", this.excerpt);
        }
    }
}
