package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import ads.RewardRanking;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadConfig;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyleConverter;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.Bookmark;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.ReadStyle;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookOpenInitTask;
import com.pelverix.task.online.OnlineBookOpenTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.EyeProtectUtil;
import com.pelverix.util.SearchModel;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.ads.mediation.AdvertListener;
import dialog.DialogHelper;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import exceptions.NetworkDisconnectedException;
import org.apache.http.conn.ConnectTimeoutException;

import reader.page.ActivityCallback;
import reader.page.PageBuilder;
import roboguice.inject.InjectView;
import common.NetworkUtil;
import common.ToastUtil;

public class BookReadingActivityNew extends R2cActivity implements
        View.OnClickListener, View.OnTouchListener,android.widget.AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback, NoteHandler,ReaderListener {
    public static final EventType logger = new EventType(BookReadingActivityNew.class
            .getName());
    /**
     * 当前阅读配置
     */
    private volatile static ReadConfig currentStyle = null;
    /**
     * 当前书目录缓存
     */
    private static List<ChapterInfo> chapterList = null;
    ScheduledExecutorService scheduler;

    // 阅读View
    @InjectView(value = R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    // 日间模式,阅读进度条
    @InjectView(value = R.id.layout_reader_progress_seekbar_day)
    SeekBar progressDaySeekBar;

    // 夜间模式,阅读进度条
    @InjectView(value = R.id.layout_reader_progress_seekbar_night)
    SeekBar nightProgressSeekBar;
    // 下一章
    @InjectView(value = R.id.layout_reader_progress_chapter_next)
    View chapterNextView;
    // 广告区域
    @InjectView(value = R.id.layout_reader_advert_tmp_1_tmp_two)
    View advertTmpView;

    TextView infoTextView;

    // 语音朗读,定时60选项
    @InjectView(value = R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;

    // 分享关闭按钮
    @InjectView(value = R.id.layout_reader_share_top_close_iv)
    View shareCloseView;

    // 分享区域
    @InjectView(value = R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    // 进度加载区域
    @InjectView(value = R.id.act_book_reading_progress_loading)
    View progressLoading;

    // 进度区域(白天模式)
    @InjectView(value = R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;

    // 进度区域(夜间模式)
    @InjectView(value = R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;

    // 文本复制,选择起始位置
    @InjectView(value = R.id.act_read_sel_start_iv)
    ImageView selStartImage;

    // 文本复制,选择结束位置
    @InjectView(value = R.id.act_read_sel_end_iv)
    ImageView selEndIv;

    // 文本复制,画布
    @InjectView(value = R.id.act_read_sel_canvas_sv)
    SelectionView selectionView;

    // 阅读设置,内容区域
    @InjectView(value = R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;

    // 阅读设置,字体-
    @InjectView(value = R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduceView;

    // 阅读设置,字体+
    @InjectView(value = R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;

    // 阅读设置_菜单-日间模式,屏幕亮度调节条
    @InjectView(value = R.id.layout_reader_style_seekbar_day)
    SeekBar styleDaySeekBar;

    // 阅读设置_菜单-夜间模式,屏幕亮度调节条
    @InjectView(value = R.id.layout_reader_style_seekbar_night)
    SeekBar styleNightSeekBar;

    // 阅读设置,字体列表view
    @InjectView(value = R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;

    // 字体主题适配器
    FontThemeAdapter fontThemeAdapter;

    // 阅读,底部菜单-目录
    @InjectView(value = R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;

    // 阅读,底部菜单-选项
    @InjectView(value = R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;

    private volatile int pageTurnCount = 0;

    private AtomicBoolean audioChanged;
    private int pendingChapterIndex;

    /**
     * Only clicks are forwarded. Load, failure and close events are ignored.
     */
    private class BannerAdvertListener implements AdvertListener {
        @Override
        public void onAdLoaded(Object o) {}

        @Override
        public void onAdFailed(String s) {}

        @Override
        public void onAdClicked(Object o) {
            BookReadingActivityNew.this.onBannerAdvertClick();
        }

        @Override
        public void onAdClosed() {}
    }

    /**
     * Only clicks are forwarded, with the clicked ad object.
     */
    private class PageAdvertListener implements AdvertListener {
        @Override
        public void onAdLoaded(Object o) {}

        @Override
        public void onAdFailed(String s) {}

        @Override
        public void onAdClicked(Object o) {
            BookReadingActivityNew.this.onAdvertClick(o);
        }

        @Override
        public void onAdClosed() {}
    }

    /**
     * Serializable position range. getStartPage and getEndPage return the start and end chapter
     * fields.
     */
    private static class ReadingPosition implements Serializable {
        private static final long serialVersionUID = 1L;
        private int selected = 0;
        private int startChapter, endChapter, startOffset, endOffset, wordCount;

        public ReadingPosition(int startChapter, int endChapter, int startOffset, int endOffset, int wordCount) {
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
     * The adapter is held weakly so pending messages do not keep it alive. With a null adapter,
     * every message is ignored.
     */
    public static class SearchResultHandler extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            if (adapter != null) {
                adapterRef = new WeakReference<>(adapter);
            }
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (adapterRef != null && adapterRef.get() != null) {
                GlobalSearchAdapter adapter = adapterRef.get();
                // 搜索结果消息
                if (message.what == 1380095568) {
                    adapter.addItem((SearchModel.SearchResultItem) message.obj, null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // 电量变化广播
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The battery level extra goes straight to the battery view.
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                int level = intent.getExtras().getInt("level");
                BookReadingActivityNew.this.batteryView.setPower(level);
            }
        }
    }

}
