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

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        showOrHideAdvert2();

        Book book = getCurrentBook();

        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        // On success, VIP info is reloaded and the other handlers are skipped, including
        // resetStatus.
        if(requestCode == 41394 && resultCode == RESULT_OK){
            loadVipInfo();
            return;
        }

        // This is handled whatever the result code, as long as data is present. It opens at the
        // search result's chapter index and offset.
        if (requestCode == 114 && data != null) {
            SearchModel.SearchResultItem item = (SearchModel.SearchResultItem) data
                    .getSerializableExtra("search_result");
            if (item == null) {
                return;
            }
            BookOpenInitTask task = new BookOpenInitTask(this, book,
                    currentStyle, item.getChapterIndex(), item.getOffset()) {
                @Override
                protected void onSuccess(Object t) throws Exception {
                    applyResult((PageBuilder) t);
                }

                @Override
                protected void onPreExecute() throws Exception {
                    setLoadingVisible(true,"onActivityResult_GLOBAL_SEARCH");
                }

                protected void applyResult(PageBuilder result) throws Exception {
                    applyPageBuilder(result);
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    setLoadingVisible(false,"onActivityResult_GLOBAL_SEARCH");
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // A true return from handleException means the error is already dealt with.
                    if (handleException(e, 1)) {
                        return;
                    }
                    super.onException(e);
                }
            };
            task.execute();
        }

        // This runs for every request code except 41394 on success and 114 without a search item.
        // Both of those return earlier.
        resetStatus();

        if(requestCode == 112){
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if( android.provider.Settings.System.canWrite(this)){
                    if(styleDaySeekBar != null && styleDaySeekBar.getVisibility() == View.VISIBLE){
                        // Brightness never goes below 5, even when the bar is at 0. If both bars
                        // are visible, the night bar's value is the one that stays applied.
                        setScreenBrightness(Math.max(styleDaySeekBar.getProgress(),5));
                    }

                    if(styleNightSeekBar != null && styleNightSeekBar.getVisibility() == View.VISIBLE){
                        setScreenBrightness(Math.max(styleNightSeekBar.getProgress(),5));
                    }
                }
            }
            return;
        }
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                // The hint about turning off ad-supported free reading appears only if the book is
                // free with ads and the tip flag is not set.
                if (!freeReadTipShown && AnalyticsUtil.isFreeWithAdvert(book.getBookID())) {
                    ToastUtil.show(this, "可在【阅读菜单】-【设置】中\n关闭“免费阅读（有广告）”功能");
                }
                int startIndex = data.getIntExtra(
                        "start_chapter_id_index", 0);
                PageInfo pr;
                ReadRecord readRecord;
                int endCapterIndex;
                // endCapterIndex stays -1 when there is no current page or read record. In that
                // case the record opens with only its chapter and book id set.
                if (readerView != null
                        && (pr = readerView.getCurPageInfo()) != null && pr.getReadRecord() != null
                        && (readRecord = pr.getReadRecord()) != null) {
                    endCapterIndex = readRecord.getChapterIndex();
                } else {
                    endCapterIndex = -1;
                }
                ReadRecord record = new ReadRecord();
                record.setChapterIndex(startIndex);
                record.setBookId(book.getBookID());
                // Direction of the jump after a purchase. If the reader is already on the bought
                // chapter, nothing reopens. If the reader is past it (current 7, bought 5), the
                // chapter opens backward. If it is ahead (current 7, bought 9), it opens at the
                // very start of that chapter.
                if (endCapterIndex != -1) {
                    if (startIndex == endCapterIndex) {
                        return;
                    }
                    if (endCapterIndex > startIndex) {
                        record.setBackward(true);
                    } else if (endCapterIndex < startIndex) {
                        record.setPageStartShowableIndex(0);
                        record.setPageStartIndexOfShowable(0);
                    }
                }
                openBook(record, false,"onActivityResult(buy)");
                refreshReader(false);
            } else {

                // The purchase screen was left without success. With no reader helper there is
                // nothing to show, so the activity closes.
                if (readerView == null || readerView.getHelper() == null) {
                    finish();
                    return;
                }

                if (book != null && book.isNeedBuyAll()) {
                    try {
                        ReadRecord currentReaderRecord = readerView
                                .getCurrentReaderRecord();
                        // Only for buy-all books with a next chapter. With 10 chapters, current
                        // index 8 checks chapter 9, and index 9 checks nothing. A free next
                        // chapter keeps the reader open, and a priced one closes it.
                        if (currentReaderRecord != null
                                && chapterList != null
                                && (currentReaderRecord.getChapterIndex() + 1) <= (chapterList
                                .size() - 1)) {
                            Chapter chapter = chapterList.get(
                                    currentReaderRecord.getChapterIndex() + 1).getChapter();
                            if (chapter.getCoin() <= 0) {
                                return;
                            }
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }

        // The codes below (10, 11, 110, 111) are handled only on RESULT_OK. Codes 112 and 12 above
        // also handle other results.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 10) {
            // Code 10 is split by the returned intent's action. Unknown actions are ignored.
            if ("ACTION_BOOK_DIR".equals(data.getAction())) {
                int chapterIndex = data.getIntExtra("index",
                        -1);
                if (chapterIndex >= 0) {
                    openChapterByIndex(chapterIndex);
                } else {
                    ToastUtil.show(BookReadingActivityNew.this,
                            "参数错误,请重试!chapterIndex=" + chapterIndex);
                }
                return;
            }
            if ("ACTION_BOOK_MARK".equals(data.getAction())) {
                Bookmark record = (Bookmark) data
                        .getSerializableExtra("data");
                if (record != null) {
                    new BookOpenInitTask(
                            getApplicationContext(),book, currentStyle,
                            record) {
                        @Override
                        protected void onSuccess(Object t)
                                throws Exception {
                            applyResult((PageBuilder) t);
                        }

                        @Override
                        protected void onPreExecute()
                                throws Exception {
                            setLoadingVisible(true,"ACTION_BOOK_MARK");
                        }

                        protected void applyResult(
                                PageBuilder result)
                                throws Exception {
                            applyPageBuilder(result);
                        }

                        @Override
                        protected void onFinally()
                                throws RuntimeException {
                            setLoadingVisible(false,"ACTION_BOOK_MARK");
                        }
                    }.execute();
                }
                return;
            }
            // 笔记
            if ("ACTION_BOOK_NOTE".equals(data.getAction())) {
                Note note = (Note) data
                        .getSerializableExtra("data");
                if (note != null) {
                    // Reuses the current record so its other fields are kept, and replaces only
                    // the position. A new record is made when none exists.
                    ReadRecord record = readerView
                            .getCurrentReaderRecord();
                    if (record == null) {
                        record = new ReadRecord();
                        record.setBookId(book.getBookID());
                    }
                    record.setChapterIndex(note.getChapterIndex());
                    record.setPageStartShowableIndex(note.getPageStartShowableIndex());
                    record.setPageStartIndexOfShowable(note.getPageStartIndexOfShowable());
                    openBook(record, false, "onActivityResult(笔记)");
                }
                return;
            }
            return;
        }

        if (requestCode == 11) {
            Note note = (Note) data.getSerializableExtra("data");
            // The note is added first, so reloading the page draws it.
            PageBuilder.addNote(note);
            reloadCurrentPage(false);
            return;
        }

        if (requestCode == 110) {
            // Below Android M nothing happens for these codes, so speech and eye mode are not
            // started here.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.provider.Settings.System.canWrite(this)) {
                    startOrResumeSpeech();
                } else {
                    ToastUtil.show(this,"未获取到权限，导致初始化失败！");
                }
            }
            return;
        }

        if(requestCode == 111){
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(Settings.canDrawOverlays(SupperApplication.getInstance())){
                    AccountUtils.setEyeModeOpened(true);
                    EyeProtectUtil.show(this);
                    // 统计护眼模式开启次数
                    Map<String,String> map = new HashMap<>();
                    map.put("version_code",""+ SettingService.getVersionCode());
                    MobclickAgent.onEventValue(SupperApplication.getInstance(), "EYE_COUNT_BY_OPEN", map,1);
                }else{
                    ToastUtil.show(this,"未获取到“允许在其它应用的上层显示”权限，护眼模式将不能正常使用");
                }
            }
        }
    }

}
