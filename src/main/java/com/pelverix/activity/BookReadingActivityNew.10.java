package com.pelverix.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.iflytek.cloud.SpeechError;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.task.BatchBuyTask;
import com.pelverix.task.CommentCountTask;
import com.pelverix.task.DownloadTask;
import com.pelverix.task.LoadVipTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AppUtils;
import com.pelverix.util.SearchModel;
import com.pelverix.util.TTSHelper;
import com.ads.mediation.AdvertListener;

import common.ExceptionUtil;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;
import exceptions.FatalException;
import reader.page.ActivityCallback;
import reader.page.PageBuilder;
import reader.page.PageItem;
import tracking.ActionType;
import app.data.model.UploadManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity
        implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback,
        NoteHandler, ReaderListener {
    private static List<ChapterInfo> chapterList;
    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());
    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoading;
    @InjectView(R.id.act_book_reading_grobal_progress_tv)
    TextView globalProgressText;
    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;
    @InjectView(R.id.layout_reader_bottom_menu_night_iv)
    ImageView nightIcon;
    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;
    @InjectView(R.id.act_read_sel_start_iv)
    ImageView selStartImage;
    @InjectView(R.id.act_read_sel_end_iv)
    ImageView selEndIv;
    @InjectView(R.id.act_read_sel_canvas_sv)
    SelectionView selectionView;
    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;
    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;
    @InjectView(R.id.layout_reader_progress_seekbar_night)
    SeekBar nightProgressSeekBar;
    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;
    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;
    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;
    @InjectView(R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;

    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;

    private int awardUserTotal;
    private Animator rotateForwardAnimator;
    private Animator hideAnimator;

    private final AtomicBoolean exitPending;
    private int pendingChapterIndex;

    public static class SearchResultHandler extends Handler {

        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            if (adapter != null) {
                this.adapterRef = new WeakReference<GlobalSearchAdapter>(adapter);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped when no adapter was given or it has been collected. The weak
            // reference keeps this handler from holding the adapter alive.
            if (this.adapterRef != null && this.adapterRef.get() != null) {
                GlobalSearchAdapter adapter = this.adapterRef.get();
                // Only this message code is handled, and its obj must be a SearchResultItem or the
                // cast throws.
                if (msg.what == 1380095568) {
                    SearchModel.SearchResultItem item = (SearchModel.SearchResultItem) msg.obj;
                    adapter.addItem(item, null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                // Expects the battery intent to carry extras holding "level".
                int level = intent.getExtras().getInt("level");
                BookReadingActivityNew.this.batteryView.setPower(level);
            }
        }
    }

    /**
     * Of the ad callbacks, only clicks are acted on. Failures, loads and closes are ignored.
     */
    private class AltBannerListener implements AdvertListener {

        @Override
        public void onAdClicked(Object adObject) {
            reportInterstitialClick(adObject);
        }

        @Override
        public void onAdFailed(String code) {

        }

        @Override
        public void onAdLoaded(Object adObject) {

        }

        @Override
        public void onAdClosed() {

        }

    }

    private class AdEventReceiver implements AdvertListener {
        @Override
        public void onAdClicked(Object adObject) {
            reportChapterContentClick();
        }

        @Override
        public void onAdFailed(String code) {

        }

        @Override
        public void onAdLoaded(Object adObject) {

        }

        @Override
        public void onAdClosed() {

        }


    }

    private class AdEventLoader implements AdvertListener {
        @Override
        public void onAdClicked(Object adObject) {
            reportChapterEndClick();
        }

        @Override
        public void onAdFailed(String code) {

        }

        @Override
        public void onAdLoaded(Object adObject) {

        }

        @Override
        public void onAdClosed() {

        }
    }

    private class AdClickForwarder implements AdvertListener {
        @Override
        public void onAdClicked(Object adObject) {
            reportInterstitialClick(adObject);
        }

        @Override
        public void onAdFailed(String code) {

        }

        @Override
        public void onAdLoaded(Object adObject) {

        }

        @Override
        public void onAdClosed() {

        }
    }

    /**
     * The fixed serialVersionUID keeps stored instances readable as long as the fields stay
     * compatible. selected starts at 0.
     */
    private static class ReadingPosition implements Serializable {
        private static final long serialVersionUID = 1L;
        private int selected = 0;
        private int startChapter;
        private int endChapter;
        private int startOffset;
        private int endOffset;
        private int wordCount;

        public ReadingPosition(int startChapter, int endChapter, int startOffset,
                               int endOffset, int wordCount) {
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
         * Returns startChapter. getEndPage likewise returns endChapter.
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

}
