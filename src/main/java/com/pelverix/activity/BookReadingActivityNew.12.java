/*
 * Holds the state, view bindings and helper types for the book reading screen. Four ad listeners
 * differ only in which report method their click callback calls, and their close, load and failure
 * callbacks are empty. ReadingPosition holds a serializable chapter range, offsets and word count
 * with a selected flag. SearchResultHandler appends search results to an adapter that it holds
 * weakly, and BatteryReceiver passes the battery level to batteryView. Flags, counters and the
 * discount are kept in atomic holders so that listeners and handlers can read and write them
 * without extra locking.
 */
package com.pelverix.activity;

import ads.AdItem;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import bookinfo.Discount;
import bookinfo.ReaderInfo;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.LimitFreeTask;
import com.pelverix.task.RecDialogTask;
import com.pelverix.task.ShareUrlTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SearchModel;
import com.ads.mediation.AdBinder;
import com.ads.mediation.AdFactory;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdInfo;
import com.ads.mediation.AdManager;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.AdvertListener;
import common.DensityUtil;
import common.StringUtil;
import enums.BookStatus;
import enums.LoadStatus;
import enums.PayPosition;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import reader.page.ActivityCallback;
import tracking.ActionType;
import tracking.AppPage;
import app.data.model.UploadManager;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback, NoteHandler, ReaderListener {

    /**
     * A static EventType keyed by this class's fully qualified name, so every instance shares one
     * value.
     */
    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());

    // 屏幕常亮标记
    private AtomicBoolean screenOn;

    // 已上报的曝光事件
    private Map<String, String> extraParams;

    /**
     * Atomic so that ad callbacks and the UI thread can flip it without extra locking.
     */
    private AtomicBoolean adShowing;

    /**
     * Holds the current Discount and can be swapped atomically; it stays null until something sets
     * it.
     */
    private AtomicReference<Discount> discountHolder;

    /**
     * Marked volatile so a write from one thread is seen by readers on other threads; RoboGuice
     * fills it during view injection, so it is null before the content view is set.
     */
    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_grobal_progress_tv)
    TextView globalProgressText;

    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton;

    @InjectView(R.id.layout_reader_bottom_menu_night_iv)
    ImageView nightIcon;

    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    @InjectView(R.id.act_book_reading_rd_close)
    View closeButton;

    private String bookDetailText;

    /**
     * Handle for the banner ad, kept so later code can act on the same ad instance.
     */
    AdHandle adBanner;

    // 60分钟
    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;

    @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
    RadioGroup shareRadioGroup;

    @InjectView(value = R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoading;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar styleDaySeekBar;

    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;

    /**
     * Adapter for fontThemeGrid; it is a plain field, not injected.
     */
    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;

    @InjectView(R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYuyin;

    @InjectView(R.id.layout_reader_bottom_menu_comments)
    View commentsButton;

    /**
     * Forwards clicks to reportInterstitialClick and passes on the clicked ad object.
     */
    private class AltBannerListener implements AdvertListener {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded(Object o) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClicked(Object o) {
            reportInterstitialClick(o);
        }
    }


    /**
     * Unlike the other listeners, the click report takes no argument, so the clicked object is
     * dropped.
     */
    private class AdEventReceiver implements AdvertListener {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded(Object o) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClicked(Object o) {
            reportChapterContentClick();
        }
    }

    /**
     * Reports clicks as chapter-end clicks.
     */
    private class AdEventLoader implements AdvertListener {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded(Object o) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClicked(Object o) {
            reportChapterEndClick();
        }
    }

    /**
     * Serializable so it can be put into an Intent or Bundle; serialVersionUID is fixed at 1 so
     * stored forms still match while the fields stay the same.
     */
    private static class ReadingPosition implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Starts at 0 and only changes through setSelected.
         */
        private int selected = 0;

        private int startChapter;
        private int endChapter;

        private int startOffset;
        private int endOffset;

        private int wordCount;

        /**
         * Stores the values exactly as given and does no range or order checks, so startChapter
         * may be greater than endChapter.
         */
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

        /**
         * Returns the start chapter field, and getEndPage returns endChapter, so "page" here means
         * the chapter index passed to the constructor.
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
     * Has the same behavior as AltBannerListener, since clicks go to reportInterstitialClick with
     * the ad object.
     */
    private class AdClickForwarder implements AdvertListener {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded(Object o) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClicked(Object o) {
            reportInterstitialClick(o);
        }
    }

    /**
     * Always returns false, whatever the state of this instance.
     */
    @Override
    protected boolean isFeatureEnabled() {
        return false;
    }

    /**
     * Timing fields for ad refresh and close delays, all in milliseconds going by their names;
     * they are zero until assigned.
     */
    private long bannerChangeTimeA;

    private long adRefreshDelayMs;
    private long adCloseDelayMs;

    private int bannerRetryCount;


    /**
     * Atomic so the last banner load time and the pending action count can be updated from
     * callbacks without locks.
     */
    private AtomicLong lastBannerLoadTime;
    private AtomicInteger pendingActionCount;

    /**
     * Static nested class, so it holds no implicit reference to the activity; the adapter is held
     * only through a WeakReference, so a message that arrives late cannot keep it alive.
     */
    public static class SearchResultHandler extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        /**
         * A null adapter leaves adapterRef null, and every message is then ignored.
         */
        public SearchResultHandler(GlobalSearchAdapter adapter) {
            if (adapter != null)
                this.adapterRef = new WeakReference<GlobalSearchAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Returns early if the adapter was never given or has been garbage collected.
            if (adapterRef == null || adapterRef.get() == null) {
                return;
            }
            GlobalSearchAdapter adapter = adapterRef.get();
            switch (msg.what) {
                // Only this message code is handled; any other what value is ignored.
                case 1380095568:
                    SearchModel.SearchResultItem item = (SearchModel.SearchResultItem) (msg.obj);
                    // Adds the result with a null second argument and then refreshes the view
                    // right away, so the list updates once per message.
                    adapter.addItem(item, null);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inner (non-static) class, so it can reach the activity's batteryView.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Reads the "level" extra of the battery broadcast and passes it straight to
                // setPower without scaling.
                int level = intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }
    }
}
