/*
 * Holds the state of a reading screen, which is also the listener for its own clicks, touches,
 * list items, radio groups and seek bars, and the callback for the page and reader interfaces it
 * implements. Most fields are views injected by id, alongside a shared reading style and
 * thread-visible action and chapter markers. Two helpers feed the UI from outside events:
 * SearchResultHandler turns handler messages into rows of a weakly held search adapter, and
 * BatteryReceiver passes battery broadcasts to the battery view. PositionSnapshot is a
 * serializable record of a reading position.
 */
package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import common.DateUtil;
import common.DensityUtil;
import common.StringUtil;
import enums.PayPosition;
import reader.page.ActivityCallback;
import reader.page.PageBuilder;
import reader.page.PageItem;
import theme.ThemeManager;
import state.ThemeState;
import app.data.model.PurchaseRecord;
import app.data.model.UploadManager;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.core.sdk.task.TaskExecutor;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.core.ReadStyleConverter;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.Book;
import com.pelverix.model.ReadLog;
import com.pelverix.model.ReadLogSender;
import com.pelverix.model.ReadTheme;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AppUtils;
import com.pelverix.util.BrightnessUtil;
import com.pelverix.util.SearchModel;
import com.pelverix.util.SpeechSynthesizer;
import com.ads.mediation.AdHandle;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.InjectView;

/**
 * 阅读界面
 */
public class BookReadingActivityNew extends R2cActivity
        implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        ActivityCallback, NoteHandler, ReaderListener {

    /**
     * One event type per class, keyed by this class's fully qualified name, so every instance
     * shares the same key.
     */
    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());

    /**
     * Static, so every instance of this screen sees the same style; volatile so a write on one
     * thread is seen by reads on others. It starts as null until something assigns it.
     */
    private static volatile ReadStyle currentStyle = null;

    @InjectView(R.id.layout_reader_progress_show_index)
    TextView layout_reader_progress_show_index;

    @InjectView(R.id.layout_reader_progress_chapter_layout)
    View layout_reader_progress_chapter_layout;

    @InjectView(R.id.layout_reader_progress_seekbar_day)
    SeekBar layout_reader_progress_seekbar_day;

    @InjectView(R.id.layout_reader_progress_seekbar_night)
    SeekBar layout_reader_progress_seekbar_night;

    @InjectView(R.id.act_book_reading_cur_time_tv)
    TextView act_book_reading_cur_time_tv;

    @InjectView(R.id.act_book_reading_top_panel)
    View act_book_reading_top_panel;

    Bitmap pageBitmap;

    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout act_book_reading_gdt_banner_group;

    AdHandle adHandle;

    @InjectView(R.id.layout_reader_yuyin_seek_bar_day)
    SeekBar layout_reader_yuyin_seek_bar_day;

    @InjectView(R.id.layout_reader_yuyin_seek_bar_night)
    SeekBar layout_reader_yuyin_seek_bar_night;

    @InjectView(R.id.layout_reader_yuyin_timer_radio_group)
    RadioGroup timerRadioGroup;

    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton layout_reader_yuyin_time_60;

    @InjectView(R.id.layout_reader_yuyin_time_90)
    RadioButton layout_reader_yuyin_time_90;

    @InjectView(R.id.layout_reader_yuyin_page_next)
    ImageView layout_reader_yuyin_page_next;

    @InjectView(R.id.layout_reader_share_bg_radio_group)
    RadioGroup layout_reader_share_bg_radio_group;

    @InjectView(R.id.layout_reader_share_btn)
    View layout_reader_share_btn;

    @InjectView(R.id.layout_reader_share_root_layout)
    View layout_reader_share_root_layout;

    @InjectView(R.id.layout_reader_share_bottom_layout)
    View layout_reader_share_bottom_layout;

    /**
     * Volatile because the reader view may be read from threads other than the one that injects
     * it, and they must see the injected reference.
     */
    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_read_sel_end_iv)
    ImageView act_read_sel_end_iv;

    @InjectView(R.id.act_read_sel_canvas_sv)
    SelectionView act_read_sel_canvas_sv;

    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup layout_reader_style_content_group;

    @InjectView(R.id.layout_reader_style_root)
    ViewGroup layout_reader_style_root;

    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView layout_reader_style_font_size_reduce;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar layout_reader_style_seekbar_day;

    @InjectView(R.id.layout_reader_style_seekbar_night)
    SeekBar layout_reader_style_seekbar_night;

    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView layout_reader_style_font_theme_lv;

    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View layout_reader_bottom_menu_dir;

    private AtomicBoolean audioChanged;

    /**
     * Starts at 0. As an AtomicLong it can be read and updated from several threads without a
     * lock.
     */
    private final AtomicLong lastActionTime = new AtomicLong();

    /**
     * Volatile so a synthesizer created or cleared on one thread is seen by the others.
     */
    private volatile SpeechSynthesizer speechSynthesizer;

    /**
     * Volatile for the same cross-thread visibility; it is null until a chapter key is stored.
     */
    private volatile String lastChapterKey;

    /**
     * Records where reading stood: a chapter, a page within it, a start and end offset, and the
     * page count at the time. The status field can be changed after construction; the others can
     * only be read.
     */
    private static class PositionSnapshot implements Serializable {
        /**
         * Fixed at 1 so a stored snapshot still reads back as long as the field layout stays
         * compatible.
         */
        private static final long serialVersionUID = 1L;
        /**
         * The constructor does not set this, so every new snapshot starts with status 0 until
         * setStatus is called.
         */
        private int status = 0;
        private int chapterIndex;
        private int pageIndex;
        private int startOffset;
        private int endOffset;
        private int pageCount;

        public PositionSnapshot(int chapterIndex, int pageIndex, int startOffset, int endOffset, int pageCount) {
            this.chapterIndex = chapterIndex;
            this.pageIndex = pageIndex;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.pageCount = pageCount;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getChapterIndex() {
            return chapterIndex;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getEndOffset() {
            return endOffset;
        }

        public int getPageCount() {
            return pageCount;
        }
    }

    /**
     * Static, so it holds no hidden reference to the activity. It holds the adapter only weakly,
     * so a queued message does not keep the adapter alive.
     */
    public static class SearchResultHandler extends Handler {
        /**
         * Stays null when the constructor gets a null adapter, and every message to such a handler
         * is then ignored.
         */
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            if (adapter != null) {
                adapterRef = new WeakReference<>(adapter);
            }
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Drops the message once the adapter has been collected, so nothing is added to a list
            // that is gone.
            if (adapterRef != null && adapterRef.get() != null) {
                GlobalSearchAdapter adapter = adapterRef.get();
                // Only messages with this what code are handled. For these, obj must be a
                // SearchModel.Item, because it is cast without a check. Each matching message adds
                // exactly one row and then refreshes the list, so 5 messages give 5 rows and 5
                // refreshes.
                if (message.what == 1380095568) {
                    adapter.addItem((SearchModel.Item) message.obj, null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Non-static so it can reach the activity's battery view. Any broadcast other than a battery
     * change is ignored.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The standard battery broadcast carries the charge in its "level" extra. It is
                // passed as is, without being scaled against the "scale" extra.
                int battery = intent.getExtras().getInt("level");
                batteryView.setPower(battery);
            }
        }
    }

}
