package com.pelverix.activity;

import common.ToastUtil;
import common.GsonUtil;
import common.LogUtils;
import common.NetworkUtil;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.ads.mediation.AdvertListener;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.LauncherPage;
import com.pelverix.model.PageRegistry;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.VipInfo;
import com.pelverix.task.BuyStateTask;
import com.pelverix.task.FontThemeLoadTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.AppUtils;
import com.pelverix.widget.MyAppWidgetProviderNew;
import dialog.DialogDismissListener;
import exceptions.BookFileNotFoundException;
import exceptions.BookReloadException;
import exceptions.ChapterLockedException;
import exceptions.ChapterNeedBuyException;
import exceptions.CodedException;
import exceptions.ErrorCode;
import exceptions.NetworkException;
import notch.ChapterSpaceHolder;
import reader.page.ActivityCallback;
import theme.ThemeManager;
import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.conn.ConnectTimeoutException;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback, NoteHandler, ReaderListener {
    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());

    @InjectView(com.pelverix.R.id.layout_reader_progress_chapter_pre)
    View chapterPreView;
    @InjectView(com.pelverix.R.id.layout_reader_progress_chapter_next)
    View chapterNextView;
    @InjectView(com.pelverix.R.id.layout_reader_progress_seekbar_day)
    SeekBar progressDaySeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_progress_seekbar_night)
    SeekBar nightProgressSeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton;
    @InjectView(com.pelverix.R.id.act_book_reading_top_panel)
    View topPanel;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_night_iv)
    ImageView nightIcon;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_night_tv)
    TextView nightTextView;
    Bitmap shareBitmap;
    SecondaryTitle secondaryTitle;
    TextView subTitleView;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_seek_bar_day)
    SeekBar yuyinDaySeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_seek_bar_night)
    SeekBar yuyinNightSeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_timer_radio_group)
    RadioGroup timerRadioGroup;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_exit)
    View yuyinExitView;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_time_60)
    RadioButton timer60Button;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_time_90)
    RadioButton timer90Button;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_speaker_3)
    TextView speaker3View;
    @InjectView(com.pelverix.R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(com.pelverix.R.id.act_book_reading_progress_loading)
    View progressLoading;

    /**
     * Volatile so that reads from other threads see the injected view.
     */
    @InjectView(com.pelverix.R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(com.pelverix.R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightLoadingProgress;
    @InjectView(com.pelverix.R.id.act_read_sel_start_iv)
    ImageView selStartImage;
    @InjectView(com.pelverix.R.id.act_read_sel_end_iv)
    ImageView selEndIv;
    @InjectView(com.pelverix.R.id.act_read_sel_canvas_sv)
    SelectionView selectionView;
    @InjectView(com.pelverix.R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;
    @InjectView(com.pelverix.R.id.layout_reader_style_root)
    ViewGroup styleRoot;
    @InjectView(com.pelverix.R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduceView;
    @InjectView(com.pelverix.R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;
    @InjectView(com.pelverix.R.id.layout_reader_style_seekbar_day)
    SeekBar styleDaySeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_style_seekbar_night)
    SeekBar styleNightSeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_style_more_setting)
    TextView moreSettingText;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYuyin;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_comments)
    View commentsButton;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_night)
    View nightView;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_top_left_layout)
    View topLeftLayout;

    private BatteryReceiver batteryReceiver = null;

    private final AtomicLong chapterLoadFlag;

    ReadingHelper menuHelper;

    private final AtomicLong lastActionTime;

    /**
     * Differs from AdEventReceiver only in reporting a chapter-end click instead of a
     * chapter-content click.
     */
    private class AdEventLoader implements AdvertListener {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdError(final String eventKey) {

        }

        @Override
        public void onAdLoaded(Object data) {

        }

        @Override
        public void onAdClicked(Object data) {
            BookReadingActivityNew.this.reportChapterEndClick();
        }

    }

    private class AdEventReceiver implements AdvertListener {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdError(String error) {

        }

        @Override
        public void onAdLoaded(Object data) {

        }

        @Override
        public void onAdClicked(Object data) {
            BookReadingActivityNew.this.reportChapterContentClick();
        }

    }

}
