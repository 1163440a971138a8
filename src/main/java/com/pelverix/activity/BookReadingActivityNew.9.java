/*
 * Holds the fields and nested helper types of the book reading screen: views bound by injection,
 * ad listeners, a serializable reading position, a battery broadcast receiver, progress dialog
 * shortcuts and a search result handler. Each ad listener ignores every callback except clicks,
 * which it hands to a report method on the activity. The battery receiver pushes each charge level
 * it receives to the battery view. The search handler adds each matching message's result to a
 * list adapter it holds only weakly, so the adapter can be collected while messages are still
 * queued.
 */
package com.pelverix.activity;

import common.GsonUtil;
import common.LogUtils;
import common.StringUtil;
import common.ToastUtil;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import exceptions.FatalException;
import reader.page.ActivityCallback;
import service.BookService;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.SpeechUtility;
import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig;
import com.pelverix.model.BfdParams;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.SpeakerInfo;
import com.pelverix.model.TtsResponse;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.model.Book;
import com.pelverix.task.BatchBuyTask;
import com.pelverix.task.BookBuyTask;
import com.pelverix.task.CheckBoughtTask;
import com.pelverix.task.DownloadTask;
import com.pelverix.task.online.OnlineBookOpenTask;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.SearchModel;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SpeechSynthesizer;
import com.pelverix.util.AppUtils;
import com.pelverix.util.StatUtil;
import com.ads.mediation.AdvertListener;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements ActivityCallback,
        NoteHandler, ReaderListener,
        android.view.View.OnClickListener, android.view.View.OnTouchListener,
        android.widget.AdapterView.OnItemClickListener,
        android.widget.RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Public and static, so every instance shares one event type, built from this class's fully
     * qualified name.
     */
    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());

    @InjectView(R.id.act_book_reading_grobal_progress_tv) TextView globalProgressText;
    @InjectView(R.id.layout_reader_bottom_menu_buy) ImageView buyButton;
    @InjectView(R.id.layout_reader_bottom_menu_night_iv) ImageView nightIcon;
    Bitmap bitmap;
    @InjectView(R.id.layout_reader_advert_tmp_1_tmp_two) View advertTmpView;
    @InjectView(R.id.layout_reader_yuyin_time_15) RadioButton timer15Button;
    @InjectView(R.id.layout_reader_yuyin_time_30) RadioButton timer30Button;
    @InjectView(R.id.layout_reader_yuyin_time_60) RadioButton yuyinTime60Radio;
    @InjectView(R.id.layout_reader_yuyin_time_90) RadioButton time90Button;
    @InjectView(R.id.layout_reader_share_btn) View shareButton;
    @InjectView(R.id.layout_reader_share_bottom_layout) View shareBottomLayout;
    @InjectView(R.id.act_book_reading_progress_loading) View progressLoading;

    /**
     * Volatile, so a reader view assigned on one thread is seen at once by code running on
     * another.
     */
    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro) ProgressBar progressBar;
    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night) ProgressBar nightProgressBar;
    @InjectView(R.id.act_read_sel_start_iv) ImageView selStartImage;
    @InjectView(R.id.act_read_sel_end_iv) ImageView selEndIv;
    @InjectView(R.id.layout_reader_style_content_group) ViewGroup styleContentGroup;
    @InjectView(R.id.layout_reader_style_font_size_plus) TextView fontSizePlusView;
    @InjectView(R.id.layout_reader_style_font_theme_lv) GridView fontThemeGrid;
    @InjectView(R.id.layout_reader_bottom_menu_options) View bottomMenuOptions;

    /**
     * Starts false; as an AtomicBoolean it can be tested and set in one step from any thread.
     */
    private final AtomicBoolean exitPending = new AtomicBoolean(false);

    /**
     * Static, so the chapter list is shared by every instance of the screen and outlives any one
     * of them; it is null until something assigns it.
     */
    private static List<ChapterInfo> chapterList = null;

    /**
     * Volatile for the same reason as the reader view: another thread sees the latest synthesizer
     * reference.
     */
    private volatile SpeechSynthesizer speechSynthesizer;
    ScheduledExecutorService scheduler;
    ScheduledFuture scheduledFuture;
    AdClickForwarder bannerListener;
    AdEventLoader audioListener;
    private int pendingChapterIndex;

    /**
     * Only clicks do anything here: a click reports a chapter-end click and ignores the ad object;
     * show, failure and close are no-ops.
     */
    private class AdEventLoader implements AdvertListener {

        @Override
        public void onAdShow(Object o) {
        }

        @Override
        public void onAdFailed(String s) {
        }

        @Override
        public void onAdClick(Object o) {
            reportChapterEndClick();
        }

        @Override
        public void onAdClose() {
        }
    }

    /**
     * Behaves the same as AdClickForwarder: a click passes the ad object to
     * reportInterstitialClick, and every other callback is ignored.
     */
    private class AltBannerListener implements AdvertListener {

        @Override
        public void onAdShow(Object o) {
        }

        @Override
        public void onAdFailed(String s) {
        }

        @Override
        public void onAdClick(Object o) {
            reportInterstitialClick(o);
        }

        @Override
        public void onAdClose() {
        }
    }

    private class AdClickForwarder implements AdvertListener {

        @Override
        public void onAdShow(Object o) {
        }

        @Override
        public void onAdFailed(String s) {
        }

        @Override
        public void onAdClick(Object o) {
            reportInterstitialClick(o);
        }

        @Override
        public void onAdClose() {
        }
    }


    /**
     * Value holder for a span of text across chapters, serializable so it can be stored or passed
     * whole; serialVersionUID is fixed at 1, so the stored form stays readable while the fields
     * stay compatible.
     */
    private static class ReadingPosition implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Only this field can change after construction; the constructor leaves it at 0 until
         * setSelected is called.
         */
        private int selected = 0;
        private int startChapter, endChapter, startOffset, endOffset, wordCount;

        public ReadingPosition(int startChapter, int endChapter,
                               int startOffset, int endOffset, int wordCount) {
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
         * Returns the start chapter given to the constructor, unchanged.
         */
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
     * Other broadcast actions fall through untouched, so only battery-change intents update the
     * battery view.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // 获取当前电量
                int level = intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }
    }

    /**
     * Thin wrapper so callers in this class can show the base class's progress dialog with a
     * message; closeProgress below is its counterpart.
     */
    private void showProgress(String msg) {
        super.showProgressDialog(msg);
    }

    private void closeProgress() {
        super.closeProgressDialog();
    }

    /**
     * Static with only a weak reference, so queued messages do not keep the activity or the
     * adapter reachable after the screen is gone.
     */
    public static class SearchResultHandler extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            super();
            // A null adapter leaves adapterRef null, and every message this handler later receives
            // is then dropped.
            if (adapter != null) {
                adapterRef = new WeakReference<GlobalSearchAdapter>(adapter);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the adapter has been garbage collected, incoming messages are ignored instead
            // of failing.
            if (adapterRef != null && adapterRef.get() != null) {
                GlobalSearchAdapter adapter = adapterRef.get();
                // Only this message code adds a result; msg.obj must then be a SearchResultItem or
                // the cast throws, and the list is refreshed after every single item rather than
                // once per batch.
                if (msg.what == 1380095568) {
                    adapter.addItem((SearchModel.SearchResultItem) msg.obj, null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
