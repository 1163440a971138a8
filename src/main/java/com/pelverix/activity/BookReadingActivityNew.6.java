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

    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());

    /**
     * Static, so this is shared by every instance of the activity.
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

    private final AtomicLong lastActionTime;

    private final AtomicInteger pendingPage;

    private final AtomicLong lastPageTime;

    private volatile SpeechSynthesizer speechSynthesizer;

    private volatile String lastChapterKey;

    private static class PositionSnapshot implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The status starts at 0 and is changed only through setStatus.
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

    public static class SearchResultHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the adapter alive. Messages with
         * any other what value are ignored.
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
            if (adapterRef != null && adapterRef.get() != null) {
                GlobalSearchAdapter adapter = adapterRef.get();
                if (message.what == 1380095568) {
                    adapter.addItem((SearchModel.Item) message.obj, null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // This passes the raw "level" extra, without scaling it by "scale".
                int battery = intent.getExtras().getInt("level");
                batteryView.setPower(battery);
            }
        }
    }

    private void showBuyEntry() {
        loadPurchaseState(PayPosition.batch_buy);
        refreshPurchaseView();

        // The buy entry is hidden before the bottom menu is toggled.
        if (buyEntryView.getVisibility() == View.VISIBLE) {
            buyEntryView.setVisibility(View.GONE);
        }

        toggleBottomMenu();
    }

    private ReadRecord createInitialProgress() {
        // This starts at the beginning of the current book: chapter 0, paragraph 0, offset 0.
        ReadRecord progress = new ReadRecord();
        progress.setBookId(getCurrentBook().getBookID());
        progress.setChapterIndex(0);
        progress.setParagraphIndex(0);
        progress.setCharOffset(0);
        return progress;
    }

    void resetReader() {
        audioChanged.set(false);
        // The synthesizer is stopped, released and dropped. A later speech start has to create a
        // new one.
        if (speechSynthesizer != null) {
            speechSynthesizer.stop();
            speechSynthesizer.release();
            speechSynthesizer = null;
        }
        lastChapterKey = null;
        setAudioMenuVisible(true, -1);
        if (readerView != null) {
            readerView.resetSelectView();
        }
        // The timer listener is removed first, so changes made to the radio group while resetting
        // do not call onCheckedChanged.
        timerRadioGroup.setOnCheckedChangeListener(null);
        resetTimer(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        super.onItemClick(parent, view, position, id);
        if (parent == layout_reader_style_font_theme_lv) {
            String themeId = fontThemeAdapter.getItem(position).getData()
                    .getId();
            for (AdapterItem<ReadTheme, ThemeState> item : fontThemeAdapter
                    .getItems()) {
                // Exactly one theme, the clicked one, stays selected.
                item.getState().setSelected(item.getData().getId().equals(themeId));
            }

            // Selecting a background in night mode switches back to day mode. It also swaps the
            // style bars to their day versions.
            currentStyle.setBackgroundId(themeId);
            if (isNightMode()) {
                ThemeManager.getInstance().switchMode("day");
                sendEvent(new Event(EventType.any, SettingService.EVENT_SWITCH_DAY_MODE));
                layout_reader_style_seekbar_day.setVisibility(View.VISIBLE);
                layout_reader_style_seekbar_night.setVisibility(View.GONE);
            }

            lastActionTime.set(System.currentTimeMillis());

            reloadPage(true);

            fontThemeAdapter.notifyDataSetChanged();
            AppUtils.logEvent("Read_Setting_Used", "背景_" + fontThemeAdapter.getItem(position).getData().getName());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        if (seekBar == layout_reader_style_seekbar_day || seekBar == layout_reader_style_seekbar_night) {
            if (fromUser == true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Android 6.0 (API 23) and above, writing system brightness needs the
                    // write-settings permission. Without it the drag changes nothing. The
                    // permission request is made only while brightnessPrompted is unset.
                    if (!Settings.System.canWrite(this)) {
                        if (!brightnessPrompted.get()) {
                            requestWriteSettings(112, "屏幕亮度调节");
                        }
                        return;
                    }
                }
                if (BrightnessUtil.isAutoBrightness(getContentResolver())) {
                    BrightnessUtil.stopAutoBrightness(this);
                }
                int p = Math.max(seekBar.getProgress(), 0);
                // Progress 0 gives an overlay alpha of 0.5, and 100 gives 0.0. Lower progress
                // therefore means a darker overlay.
                act_book_reading_top_panel.setAlpha(0.5f - 0.005f * p);
                // The day and night bars are kept in step, so switching modes shows the same
                // value. setProgress here reports fromUser false, so it does not loop back into
                // this branch.
                if (seekBar == layout_reader_style_seekbar_night) {
                    layout_reader_style_seekbar_day.setProgress(p);
                } else if (seekBar == layout_reader_style_seekbar_day) {
                    layout_reader_style_seekbar_night.setProgress(p);
                }
            }
        } else if (seekBar == layout_reader_progress_seekbar_day || seekBar == layout_reader_progress_seekbar_night) {
            if (fromUser == true) {
                // The target is capped at 99%. The position is applied only when the drag is
                // released, in onStopTrackingTouch.
                pendingPage.set(Math.min(99, seekBar.getProgress()));
                layout_reader_progress_show_index.setText(pendingPage.get() + "%");
                if (layout_reader_progress_chapter_layout.getVisibility() != View.VISIBLE) {
                    layout_reader_progress_chapter_layout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setScreenBrightness(int value) {
        Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, value);
        int tmpInt = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1);
        WindowManager.LayoutParams localLayoutParams = getWindow()
                .getAttributes();

        // A value that is missing (-1) or outside 1..255 leaves the window unchanged. Example: 128
        // maps to about 0.502 window brightness.
        if ((1 <= tmpInt) && (tmpInt <= 255)) {
            localLayoutParams.screenBrightness = Float.valueOf(tmpInt) / 255f;
            getWindow().setAttributes(localLayoutParams);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == layout_reader_progress_seekbar_day || seekBar == layout_reader_progress_seekbar_night) {
            // -1 means no drag target has been set.
            if (pendingPage.get() != -1) {
                ReadRecord tmp = buildProgressForPercent(pendingPage.get(), readerView.getHelper());
                if (tmp != null) {
                    try {
                        // The new record must be set on the helper before the page is rebuilt from
                        // its first position. Speech and page loading then follow that page.
                        readerView.getHelper().setReadRecord(tmp);
                        tmp.setFrom(tag);
                        readerView.loadCurPageInfoByFirst();
                        speakCurrentPage();
                        loadCurrentPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                layout_reader_progress_chapter_layout.setVisibility(View.VISIBLE);
            }
        } else if (seekBar == layout_reader_style_seekbar_day || seekBar == layout_reader_style_seekbar_night) {
            // The alpha is saved once on release, not on every progress step.
            AccountUtils.saveBrightnessAlpha(act_book_reading_top_panel.getAlpha());
        } else if (seekBar == layout_reader_yuyin_seek_bar_day || seekBar == layout_reader_yuyin_seek_bar_night) {
            AppUtils.logEvent("Read_Schedule_Click", "拖动");
            int p = seekBar.getProgress();
            // The speed is always saved, but it is applied live only when a synthesizer exists.
            AccountUtils.saveSpeechSpeed(p);
            if (speechSynthesizer != null) {
                speechSynthesizer.setSpeed(p);
                refreshReaderDraw();
            }
        }
    }

    /**
     * 按百分比计算阅读位置
     */
    public static ReadRecord buildProgressForPercent(float p, PageBuilder helper) {
        // Maps a percentage of the characters in the loaded page list to a read position. Only
        // values above 100 are clamped. A null helper gives null. An empty page list gives the
        // existing record unchanged, or a new one at chapter 0, so callers must check both cases.
        if (p > 100) {
            p = 100;
        }
        if (helper == null) {
            return null;
        }
        ArrayList<PageItem> page_list = helper.getPageItems();
        int idx = 0;
        ReadRecord progress = helper.getReadRecord();
        if (progress == null) {
            progress = new ReadRecord();
            progress.setChapterIndex(0);
            progress.setBookId(helper.getBook().getBookID());
        }

        if (page_list == null || page_list.size() == 0) {
            return progress;
        }
        int cc = 0;
        for (PageItem pageItem : page_list) {
            cc += pageItem.getContent().length();
        }

        // Worked example: page lengths 300, 500 and 200 give cc = 1000, and p = 50 gives optLen =
        // 500. The loop stops on the second page, where ll = 800, so the paragraph index is 1 and
        // the char offset is 500 - (800 - 500) = 200.
        int optLen = (int) (p / 100 * cc);
        int ll = 0;
        for (PageItem pageItem : page_list) {
            ll += pageItem.getContent().length();
            if (ll >= optLen) {
                progress.setParagraphIndex(idx);
                // The offset is measured from the start of the matching page. For p = 0, or when
                // every page is empty, the first page matches with offset 0.
                progress.setCharOffset(pageItem.getContent().length() - (ll - optLen));
                break;
            }

            idx++;
        }

        return progress;
    }

    @Override
    public void onPageReady() {
        // Any exception here, including one from checkRunOnUI, causes the same steps to be
        // re-posted with postRunOnUi. Loading placeholder pages are never counted as turns.
        try {
            checkRunOnUI();
            PageInfo currentPageInfo = readerView != null ? readerView.getCurPageInfo() : null;
            if (currentPageInfo != null && !currentPageInfo.isLoadingPage()) {
                incrementTurnCount();
            }

            loadCurrentPage();
            speakCurrentPage();
        } catch (Exception e) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    try {
                        PageInfo currentPageInfo = readerView != null ? readerView.getCurPageInfo() : null;
                        if (currentPageInfo != null && !currentPageInfo.isLoadingPage()) {
                            incrementTurnCount();
                        }

                        loadCurrentPage();
                        speakCurrentPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } finally {
            // This always runs, even if the steps above failed. It does the read-time, idle,
            // comment-count and banner updates on the UI thread.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    try {
                        PageInfo currentPageInfo = readerView.getCurPageInfo();
                        if (currentPageInfo != null && currentPageInfo.isRewardPage()) {
                            AppUtils.logEvent("Read_Reward_PV", getCurrentBook().getBookTitle());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    recordReadTime();
                    scheduleIdleMessage();
                    loadChapterCommentCount(false);
                    uploadBannerViewStats(0);
                    setBannerVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void recordReadTime() {
        saveReadTime(0);
    }

    /**
     * 累计阅读时长，达到阈值后保存阅读日志
     */
    private void saveReadTime(final int type) {
        // Read time is added up in seconds, at most 120 per call, so a long idle gap counts as two
        // minutes. Example: calls of 50 s, 50 s and 30 s give totals of 50, 100 and 130. The third
        // call saves a log of 130 and resets the total to 0.
        synchronized (pageLoadCounter) {
            long startTime = pageLoadCounter.get();
            // A start time of 0 or less means timing has not started, and nothing is added.
            if (startTime > 0) {
                long cur = System.currentTimeMillis();
                // Math.abs keeps a backwards clock change from producing a negative duration.
                long diff = Math.abs(cur - startTime);
                int maxReadTime = 120, curr = (int) (diff / 1000);
                curr = Math.min(curr, maxReadTime);
                loadRetryCount += curr;
                lastPageTime.addAndGet(Math.min(diff, 120L));
                String pt = DateUtil.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                // Type 1 uses a threshold of 0, so it always flushes the total, even when the
                // total is 0. Other types save only once 120 seconds have built up.
                maxReadTime = type == 1 ? 0 : 120;
                if (loadRetryCount >= maxReadTime) {
                    ReadLog logModel = new ReadLog(getCurrentBook().getBookID(), loadRetryCount, pt);
                    ReadLogSender.saveReadLog2(logModel, true);
                    loadRetryCount = 0;
                }
                // The next interval is measured from now, so the same span is never counted twice.
                pageLoadCounter.set(cur);
            }
        }
    }

    @Override
    public void onLoadFinished(long pageIndex) {
        Logger.i(tag, "onLoadFinished(" + pageIndex + ")");
        // -1 hides the loading indicator after a 1 s delay, and 2 hides it at once. Other values
        // leave it as it is.
        if (pageIndex == -1) {
            if (progressLoading.getVisibility() == View.VISIBLE) {
                sendEmptyMessageDelayed(SettingService.MSG_HIDE_LOADING, 1000L);
            }
        } else if (pageIndex == 2) {
            if (progressLoading.getVisibility() == View.VISIBLE) {
                sendEmptyMessage(SettingService.MSG_HIDE_LOADING);
            }
        }
    }

    @Override
    public void onPageTurnRequest(boolean isNext) {
        simulatePageTurn(isNext);
    }

    @Override
    public void onMenuToggled() {
        try {
            checkRunOnUI();
            toggleBottomMenu();
        } catch (Exception e) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    toggleBottomMenu();
                }
            });
        }
    }

    @Override
    public void onPageRefresh() {
        try {
            checkRunOnUI();
            loadCurrentPage();
            speakCurrentPage();
        } catch (Exception e) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    try {
                        loadCurrentPage();
                        speakCurrentPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } finally {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    recordReadTime();
                    loadChapterCommentCount(false);
                    uploadBannerViewStats(0);
                    setBannerVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void executeEvent(Event event) {
        super.executeEvent(event);
        if (event.getWhat() == SettingService.EVENT_SPEECH_STOP) {
            // resetReader runs only while a synthesizer exists, so a stop event with no active
            // speech does nothing.
            TaskExecutor.getTaskHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (speechSynthesizer != null) {
                        resetReader();
                    }
                }
            });
        } else if (event.getWhat() == SettingService.EVENT_RECHARGE_SUCCESS) {
            postRunOnUi(new UITask(BookReadingActivityNew.this, event) {
                @Override
                public void run() {
                    try {
                        if (speakers != null) {
                            try {
                                notifyPayResult(new String[]{"1"});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Event tmpEvent;
                            if ((tmpEvent = (Event) getData()) != null) {
                                // A purchase record is sent only when this screen is on top and
                                // the book has a source. A missing or non-numeric _gold_ or
                                // _money_ value throws and is caught below, so nothing is
                                // submitted.
                                if (isTopActivity(getClass().getName())) {
                                    Book book = getCurrentBook();
                                    Map<String, String> m = (Map<String, String>) tmpEvent.getExtra();
                                    if (m != null) {
                                        Map<String, String> adsIdMap = null;
                                        String author = null;
                                        if (book != null) {
                                            adsIdMap = book.getFromMap();
                                            author = book.getFromSource();
                                        }
                                        if (author != null) {
                                            PurchaseRecord entity = PurchaseRecord.createByRecharge3(
                                                    book.getBookID(), author, adsIdMap);
                                            entity.setGold(Integer.parseInt(m.get("_gold_")));
                                            entity.setMoney(Float.parseFloat(m.get("_money_")));
                                            UploadManager.submit(entity);
                                        }
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (event.getWhat() == SettingService.EVENT_READ_STYLE_CHANGED) {
            ReadStyle v = (ReadStyle) event.getData();
            if (v == null) {
                Logger.w(tag, "executeEvent(),style is null");
                return;
            }
            setCurrentStyle(v);
            try {
                // The style is saved before the view is redrawn. Speech is paused and then
                // restarted on the page in the new style.
                progressRepository.saveReadStyle(currentStyle);
            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (readerView.getHelper() != null) {
                            if (currentStyle != null) {
                                ThemeManager.getInstance().applyBackground(getGlobalView());
                                ThemeManager.getInstance().applyForeground(getGlobalView());
                                readerView.updateReaderStyle(currentStyle.getReaderStyle(), true);
                            }
                            pauseSpeech();
                            speakCurrentPage();
                            loadCurrentPage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (event.getWhat() == SettingService.EVENT_LOGIN_SUCCESS) {

            User user_2 = AccountUtils.getLoginUser();
            if (user_2 != null) {
                String userId = user_2.getUserID();
                if (!StringUtil.isEmpty(userId)) {
                    onUserLogin(userId);
                }
            }
        }
    }

    private void initFontThemes() {
        // currentStyle must already be set, and the grid's layout params must be LinearLayout
        // params.
        String bgid = currentStyle.getBackgroundId();
        fontThemeAdapter = new FontThemeAdapter(this);
        for (ReadTheme style : ReadStyleConverter.getThemes()) {
            boolean b = style.getId().equals(bgid);
            fontThemeAdapter.addItem(style, new ThemeState(b));
        }

        layout_reader_style_font_theme_lv.setAdapter(fontThemeAdapter);
        layout_reader_style_font_theme_lv.setOnItemClickListener(this);
        layout_reader_style_font_theme_lv.setOnTouchListener(this);

        int itemCount = fontThemeAdapter.getCount();
        int spacing = DensityUtil.dip2px(this, 25);
        // Example: on a 1080 px wide screen at density 3, spacing is 75. The column width is then
        // (1080 - 75) / 4 - 15 = 236, and six themes give a width of 236 * 6 + 75 = 1491. All
        // themes sit in one row that can be wider than the screen.
        int columnWidth = (SupperApplication.getScreenWidth() - spacing) / 4 - spacing / 5;
        int gr = columnWidth * itemCount + spacing;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_reader_style_font_theme_lv
                .getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(gr, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            params.width = gr;
        }
        layout_reader_style_font_theme_lv.setLayoutParams(params);

        layout_reader_style_font_theme_lv.setColumnWidth(columnWidth);
        layout_reader_style_font_theme_lv.setHorizontalSpacing(0);
        // Stretch mode 0 keeps columns at exactly columnWidth.
        layout_reader_style_font_theme_lv.setStretchMode(0);
        layout_reader_style_font_theme_lv.setNumColumns(itemCount);
    }

    /**
     * 显示/隐藏 底layout
     */
    private void toggleBottomMenu() {
        int visibility = bottomMenuRoot.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        bottomMenuRoot.setVisibility(visibility);

        Book book = getCurrentBook();
        if (book != null && book.getBookType() != Book.BookType.ONLINE && book.getBookScore() == 0) {
            setBuyButtonVisible2(false, "toggleForBottomMenuLayout()");
        } else if (User.hasGlobalFree() || (book != null && book.hasFree())) {
            buyButton.setVisibility(View.GONE);
            Logger.e(tag, "setBuyButtonVisible(false),from=toggleForBottomMenuLayout(),User.hasGlobalFree" +
                    "(2) or book.hasFree(2)");
            return;
        }

        boolean isBottomMenuVisible = visibility == View.VISIBLE, f = false;
        if (currentPage == 0 && isBottomMenuVisible) {
            SeekBar seekBar_progress = ReadStyle.isNight() ? layout_reader_progress_seekbar_night
                    : layout_reader_progress_seekbar_day;
            int c = seekBar_progress.getProgress();
            if (c >= 100) {
                c = 100;
            }
            layout_reader_progress_show_index.setText(c + "%");
            if (layout_reader_progress_chapter_layout.getVisibility() != View.VISIBLE) {
                // The progress box is made INVISIBLE rather than shown here. The message sent 300
                // ms later handles showing it.
                layout_reader_progress_chapter_layout.setVisibility(View.INVISIBLE);
            }
            sendEmptyMessageDelayed(SettingService.MSG_SHOW_CHAPTER_PROGRESS, 300);
        }
        updateNightModeView();
        // f is true when the menu has just been hidden.
        f = bottomMenuRoot.getVisibility() != View.VISIBLE;
        try {
            if (f) {
                hideNavigation("toggleForBottomMenuLayout()");
                setBottomMargin(0);
            } else {
                prepareBottomMenu();
                setBottomMargin(statusBarHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isBottomMenuVisible) {
            onBannerVisible(advertSource);
            try {
                ThemeManager.getInstance().applyTheme(themeRootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        hideVipAdverts();
    }

    /**
     * 显示/隐藏 字号调节layout
     */
    private void toggleStyleLayout() {
        final boolean b = layout_reader_style_root.getVisibility() == View.VISIBLE;
        layout_reader_style_root.setVisibility(b ? View.GONE : View.VISIBLE);
        updateStyleSeekBarVisibility();
    }

}
