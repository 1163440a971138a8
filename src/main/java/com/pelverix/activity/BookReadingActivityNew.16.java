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
    private final AtomicBoolean isShowingMenu;
    private int bannerRetryCount;
    AdClickForwarder bannerListener;
    AltBannerListener altBannerListener;
    private AdPlatform advertSource;
    private AtomicInteger advertState;
    private int pendingChapterIndex;

    /**
     * Loads the banner only once per screen. advertState is 1 while a load runs, 0 after an ad was
     * shown and -1 after a load came back empty or failed. Each of those, and any source other
     * than none, ends the call with only a log line.
     */
    private void loadAdvertContent() {
        if (this.advertSource != AdPlatform.none) {
            Logger.e("BookReadingActivityNew", "loadAdvertContent(),A");
        } else if (this.advertState.get() == -1) {
            Logger.e("BookReadingActivityNew", "loadAdvertContent(),C");
        } else if (this.advertState.get() == 1) {
            Logger.e("BookReadingActivityNew", "loadAdvertContent(),D");
        } else {
            // Set to 1 before the task starts so a second call during the load is refused.
            // onFinally then moves it to 0 or -1 on every path except a destroyed activity.
            this.advertState.set(1);
            // The click listeners go on before the load, so taps on the banner views reach onClick
            // even while the image is still loading.
            this.topBannerIv.setOnClickListener(this);
            this.advertBannerImage.setOnClickListener(this);
            this.topBannerBlockView.setOnClickListener(this);
            new LoadAdvertContentTask(this){

                @Override
                protected void onSuccess(SecondaryTitle secondaryTitle) throws Exception {
                    super.onSuccess(secondaryTitle);
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    super.onException(e);
                    Logger.e("BookReadingActivityNew", "loadAdvertContent(),onException(),msg=" + LogUtils.getErrorMessage(e));
                    GuideActivity.logAdvertResult("\u9605\u8bfb\u83dc\u5355", false, AdPlatform.self, AppPage.yu_du);
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    // When the screen is gone the result is dropped and advertState stays at 1.
                    // Later calls on this instance then do nothing.
                    if (BookReadingActivityNew.this.isSelfDestoryed()) {
                        return;
                    }
                    // A null advert covers both an empty result and a failed request. Both end
                    // with source none and the image hidden.
                    SecondaryTitle secondaryTitle = this.getAdvert();
                    if (secondaryTitle != null) {
                        BookReadingActivityNew.this.advertConfig = secondaryTitle;
                        Logger.e("BookReadingActivityNew", "initTopBannerViewRunnable(\u9605\u8bfb\u83dc\u5355),\u4f7f\u7528\u539f\u751f\u5e7f\u544a");
                        BookReadingActivityNew.this.setAdvertViewVisible(false);
                        ImageLoaderUtil.displayImage(secondaryTitle.getIcon(), BookReadingActivityNew.this.advertBannerImage);
                        BookReadingActivityNew.this.advertBannerImage.setVisibility(0);
                        BookReadingActivityNew.this.advertSource = AdPlatform.self;
                        GuideActivity.logAdvertResult("\u9605\u8bfb\u83dc\u5355", true, AdPlatform.self, AppPage.yu_du);
                    } else {
                        BookReadingActivityNew.this.advertSource = AdPlatform.none;
                        BookReadingActivityNew.this.advertBannerImage.setVisibility(8);
                    }
                    // A source of none gives -1, so an empty or failed load is never retried on
                    // this instance. A source of self is already refused by the first check.
                    if (BookReadingActivityNew.this.advertSource == AdPlatform.none) {
                        BookReadingActivityNew.this.advertState.set(-1);
                    } else {
                        BookReadingActivityNew.this.advertState.set(0);
                    }
                    Logger.e("BookReadingActivityNew", "loadAdvertContent(),onFinally(),at_for_top_banner=" + BookReadingActivityNew.this.advertSource.name());
                }
            }.execute();
        }
    }

    /**
     * Only contacts the server when no unlock config is cached or the cached one asks for a reset.
     * The result is only logged here.
     */
    private void loadWatchVideoUnlockChapter() {
        ChapterUnlockConfig chapterUnlockConfig = AccountUtils.getVideoUnlockConfig();
        if (chapterUnlockConfig == null || chapterUnlockConfig.isResetData()) {
            new ResetVideoTask(this){

                @Override
                protected void onSuccess(Void v) throws Exception {
                    super.onSuccess(v);
                    Logger.e(this.tag, "loadWatchVideoUnlockChapterCof onSuccess");
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    super.onException(e);
                    Logger.e(this.tag, "loadWatchVideoUnlockChapterCof onException : " + e.getMessage());
                }
            }.execute();
        }
    }

    /**
     * The config key is added only for a non-null config, serialized as JSON. The source key is
     * always sent.
     */
    private void openPageWithSource(AdPlatform adPlatform, String eventId, Object config) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (config != null) {
            params.put("config", GsonUtil.getGson().toJson(config));
        }
        params.put("source", GuideActivity.advTypeName(adPlatform));
        AppUtils.onEvent(this, eventId, params);
    }

    /**
     * Accepts a uri whose scheme is "shuxiang" in any case and whose lowercased path contains
     * "bookreading". A null uri, scheme or path mismatch is only logged and leaves the screen
     * open. A missing bookId or chapterIndex, or a non-integer index, shows the message and closes
     * the screen.
     */
    private void handleDeepLink(Uri uri) {
        if (uri == null) {
            Logger.e("BookReadingActivityNew", "deep_link_hand(),uri is null");
        } else {
            String scheme = uri.getScheme();
            if (StringUtil.isEmpty(scheme)) {
                Logger.e("BookReadingActivityNew", "deep_link_hand(),schema is null");
            } else if (!"shuxiang".equalsIgnoreCase(scheme)) {
                Logger.e("BookReadingActivityNew", "deep_link_hand(),schema not equals shuxiang");
            } else if (!StringUtil.toLowerCase(uri.getPath()).contains("bookreading")) {
                Logger.e("BookReadingActivityNew", "deep_link_hand(),path not contains bookReading");
            } else {
                String bookIdParam = uri.getQueryParameter("bookId");
                String chapterIndexParam = uri.getQueryParameter("chapterIndex");
                String channelParam = uri.getQueryParameter("chn");
                if (StringUtil.isEmpty(bookIdParam)) {
                    this.showErrorAndFinish("deep_link_hand(),bookId is empty");
                } else if (StringUtil.isEmpty(chapterIndexParam)) {
                    this.showErrorAndFinish("deep_link_hand(),chapter_index is empty");
                } else {
                    try {
                        // Parsed before bookId is assigned, so a bad index closes the screen
                        // without changing the book. Values such as "12x" or ones past the int
                        // range throw and are caught below. A signed value like "-3" parses.
                        this.pendingChapterIndex = Integer.parseInt(chapterIndexParam);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                        this.showErrorAndFinish("deep_link_hand(),\u7ae0\u8282\u7d22\u5f15\u4e0d\u662f\u6574\u6570");
                        return;
                    }
                    this.bookId = bookIdParam;
                    // The book is loaded from its id alone. pendingChapterIndex set above is what
                    // ChapterSelectRunnable applies once the book is open.
                    this.loadBook((Book)null, 3);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("book_id", bookIdParam);
                    params.put("chapter_index", chapterIndexParam);
                    // The promotion field is sent only when chn is present and non-empty. The
                    // chapter index is logged as the raw string.
                    if (StringUtil.isNotEmpty(channelParam)) {
                        params.put("promotion", channelParam);
                    }
                    UploadManager.addToDB2(buildEvent(ActionType.view, params, "deeplink"));
                }
            }
        }
    }

    private void showErrorAndFinish(String message) {
        // Uses the application context so the toast is still shown after finish().
        ToastUtil.show(SupperApplication.getAppContext(), message);
        this.finish();
    }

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

    /**
     * One tick of the speech timer. autoTurnTime grows by 1 only on ticks where speech is playing,
     * so paused time does not count against the limit.
     */
    public class CountdownTask
    implements Runnable {
        long durationSeconds = 0L;
        private int minutes;

        public CountdownTask(int minutes) {
            this.minutes = minutes;
            // Example: 30 minutes gives 1800. With 0 minutes the first tick already reports time
            // up.
            this.durationSeconds = minutes * 60;
        }

        @Override
        public void run() {
            // Reaching the limit sends the time-up event once and turns the timer off.
            if (BookReadingActivityNew.this.autoTurnTime.get() >= this.durationSeconds) {
                BookReadingActivityNew.this.sendEmptyMessage(SettingService.eventCodeTimeUp);
                BookReadingActivityNew.this.switchSpeechTimer(false);
            } else if (BookReadingActivityNew.this.speechSynthesizer != null && BookReadingActivityNew.this.speechSynthesizer.isSpeaking()) {
                BookReadingActivityNew.this.autoTurnTime.addAndGet(1L);
                // Remaining time is taken after the increment. With a 1800 limit and 1735 counted,
                // 65 is left and the text reads "01:05".
                long remaining = this.durationSeconds - BookReadingActivityNew.this.autoTurnTime.get();
                Message message = new Message();
                message.what = SettingService.eventCodeX;
                message.arg1 = this.minutes;
                long remainingMinutes = remaining / 60L;
                long remainingSeconds = remaining % 60L;
                String minutesText = remainingMinutes < 10L ? "0" + remainingMinutes : "" + remainingMinutes;
                String secondsText = remainingSeconds < 10L ? "0" + remainingSeconds : "" + remainingSeconds;
                message.obj = minutesText + ":" + secondsText;
                BookReadingActivityNew.this.sendMessage(message);
            }
        }
    }

    /**
     * Holds the activity weakly, so synthesizer callbacks do not keep a closed screen alive and do
     * nothing once it is gone.
     */
    private static class SpeechSynthesisListener
    implements SynthesizerListener {
        WeakReference<BookReadingActivityNew> activityRef;

        public SpeechSynthesisListener(BookReadingActivityNew activity) {
            this.activityRef = new WeakReference<BookReadingActivityNew>(activity);
        }

        @Override
        public void onSpeakBegin() {
            BookReadingActivityNew activity = this.activityRef.get();
            if (activity != null) {
                activity.showSpeakingState();
            }
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakResumed() {
            BookReadingActivityNew activity = this.activityRef.get();
            if (activity != null) {
                activity.showSpeakingState();
            }
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        @Override
        public void onCompleted(SpeechError speechError) {
            // When the isShowingMenu flag is set, finishing speech clears the flag and tears the
            // synthesizer down instead of passing the result on.
            if (this.activityRef.get() != null && this.activityRef.get().isShowingMenu.get()) {
                this.activityRef.get().isShowingMenu.set(false);
                if (this.activityRef.get().speechSynthesizer != null) {
                    this.activityRef.get().speechSynthesizer.stopSpeaking();
                    this.activityRef.get().speechSynthesizer.destroy();
                    this.activityRef.get().speechSynthesizer = null;
                }
            } else {
                BookReadingActivityNew.handleSpeechResult(speechError, this.activityRef.get());
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
        }
    }

    /**
     * Init callback. A non-zero code destroys the synthesizer. The first success starts speaking,
     * and any later success is handled as the service having been stopped.
     */
    private static class SpeechInitCallback
    implements InitListener {
        LinkedBlockingQueue<Note> resultQueue;
        WeakReference<BookReadingActivityNew> activityRef;

        public SpeechInitCallback(LinkedBlockingQueue<Note> queue, BookReadingActivityNew activity) {
            this.resultQueue = queue;
            this.activityRef = new WeakReference<BookReadingActivityNew>(activity);
        }

        @Override
        public void onInit(int code) {
            if (this.activityRef != null && this.activityRef.get() != null) {
                BookReadingActivityNew activity = this.activityRef.get();
                if (activity != null) {
                    if (code != 0) {
                        ToastUtil.show(SupperApplication.getAppContext(), "\u521d\u59cb\u5316\u5931\u8d25\uff0cErrorCode=" + code);
                        activity.speechSynthesizer.destroy();
                        activity.speechSynthesizer = null;
                        // This code additionally shows an alert besides the toast.
                        if (code == 21001) {
                            SupperActivity.showAlertDialog(activity, "\u63d0\u793a", "\u8bf7\u624b\u52a8\u542f\u52a8\u8bed\u8bb0\u52a9\u624b\uff01", "\u786e\u5b9a", null, null);
                        }
                    } else if (activity.speechSynthesizer != null && !activity.speechSynthesizer.isInitialized()) {
                        activity.speechSynthesizer.setInitialized(true);
                        activity.refreshAudioMenu();
                        // peek leaves the head note in the queue, so speakQueue still starts from
                        // it. An empty or null queue loads fresh text instead.
                        if (this.resultQueue != null && this.resultQueue.size() > 0) {
                            Note note = this.resultQueue.peek();
                            activity.speechSynthesizer.setCurrentNote(note);
                            activity.speakQueue(this.resultQueue, true);
                        } else {
                            activity.loadSpeechText();
                        }
                    } else {
                        // Success on a synthesizer that is already initialized lands here. The
                        // dialog is skipped for a destroyed screen, but the synthesizer is still
                        // destroyed.
                        if (activity.speechSynthesizer != null) {
                            activity.speechSynthesizer.setInitialized(false);
                        }
                        if (activity.speechSynthesizer != null) {
                            if (!activity.isSelfDestoryed()) {
                                SupperActivity.showAlertDialog(activity, "\u6e29\u99a8\u63d0\u793a", "\u8baf\u98de\u8bed\u97f3\u670d\u52a1\u5df2\u88ab\u7cfb\u7edf\u505c\u6b62\uff0c\u5efa\u8bae\u60a8\u5148\u5173\u95ed\u6389\u4e00\u4e9b\u5176\u5b83\u7a0b\u5e8f\u518d\u8bd5\u8bd5\uff01", "\u786e\u5b9a", null, null);
                            }
                            if (activity.speechSynthesizer != null) {
                                activity.speechSynthesizer.destroy();
                                activity.speechSynthesizer = null;
                            }
                        }
                    }
                }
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

    private class ReaderTouchListener
    implements OnMyTouchListener {
        float startX;
        float startY;

        /**
         * Action 0 is ACTION_DOWN and 1 is ACTION_UP. The down position is kept so the up event
         * can tell a tap, which moves at most 10 px on each axis, from a swipe.
         */
        @Override
        public boolean onMyTouch(MotionEvent motionEvent) {
            ArrayList<PageItem> pageItems;
            PageInfo pageInfo;
            tapCheck: {
                pageInfo = null;
                try {
                    pageItems = null;
                    if (motionEvent.getAction() == 0) {
                        this.startX = motionEvent.getX();
                        this.startY = motionEvent.getY();
                    }
                    if (BookReadingActivityNew.this.readerView != null && (pageInfo = BookReadingActivityNew.this.readerView.getCurPageInfo()) != null) {
                        pageItems = pageInfo.getPageItems();
                    }
                    // A tap is checked only when the current page's second item has type 2. Any
                    // other case, and any exception, falls through to the speech handling below.
                    if (pageItems == null || pageItems.size() <= 1 || pageItems.get(1).getCt() != 2 || motionEvent.getAction() != 1) break tapCheck;
                    PageItem pageItem = pageItems.get(1);
                    if (Math.abs(motionEvent.getX() - this.startX) <= 10.0f) {
                        if (!(Math.abs(motionEvent.getY() - this.startY) > 10.0f)) {
                            Logger.e(BookReadingActivityNew.this.tag, "startY=" + this.startY + ",rawStartY=" + pageItem.getRawStartY() + ",rawEndY=" + pageItem.getRowEndY());
                            // The hit test uses the down position, which must lie strictly between
                            // the item's raw start and end Y.
                            if (this.startY <= pageItem.getRawStartY()) break tapCheck;
                            if (this.startY >= pageItem.getRowEndY()) break tapCheck;
                            if (!NetworkUtil.isAvailable(SupperApplication.getAppContext())) {
                                ToastUtil.show(SupperApplication.getAppContext(), "\u8bf7\u628a\u4f60\u7684\u7f51\u7edc\u6253\u5f00\u540e\u518d\u8bd5\uff01");
                            } else {
                                try {
                                    // Reopens the book at the same chapter index, which needs a
                                    // network connection. The touch counts as consumed even when
                                    // offline.
                                    int chapterIndex = pageInfo.getChapterInfo().getChapterIndex();
                                    ReadRecord readRecord = new ReadRecord();
                                    readRecord.setChapterIndex(chapterIndex);
                                    BookReadingActivityNew.this.openBook(readRecord, false, "onMyTouch()");
                                }
                                catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                            return true;
                        }
                    }
                    // A swipe that starts on that page state is not consumed and skips the speech
                    // handling.
                    return false;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            if (BookReadingActivityNew.this.speechSynthesizer != null && BookReadingActivityNew.this.speechSynthesizer.isActive()) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // A touch at the exact bottom-right pixel is ignored while speech is active.
                boolean atCorner = x == (float)(SupperApplication.getScreenWidth() - 1) && y == (float)(SupperApplication.getScreenHeight() - 1);
                if (atCorner) {
                    return false;
                }
                // only taps in the middle third of the screen are handled
                if (x >= (float)SupperApplication.getScreenWidth() * 0.66f || x <= (float)SupperApplication.getScreenWidth() * 0.33f) {
                    return false;
                }
                if (motionEvent.getAction() == 1) {
                    if (Math.abs(motionEvent.getX() - this.startX) <= 10.0f) {
                        if (!(Math.abs(motionEvent.getY() - this.startY) > 10.0f)) {
                            BookReadingActivityNew.this.setAudioMenuVisible(false, 0);
                            return true;
                        }
                    }
                    return false;
                }
                // Down and move events in the middle third are consumed while speech is active.
                // Only an up event that is a tap hides the audio menu.
                return true;
            }
            return false;
        }
    }

    private class ChapterSelectRunnable
    implements Runnable {
        private ReadRecord chapterHolder;
        private final String tag;

        public ChapterSelectRunnable(ReadRecord readRecord, String tag) {
            this.chapterHolder = readRecord;
            this.tag = tag;
        }

        /**
         * Chooses the chapter to open. The WHAT_SEL_INDEX extra comes first, and
         * pendingChapterIndex is applied after it, so it wins when both are set.
         */
        @Override
        public void run() {
            Intent intent = BookReadingActivityNew.this.getIntent();
            if (intent != null) {
                int selIndex = intent.getIntExtra("WHAT_SEL_INDEX", -1);
                if (selIndex >= 0) {
                    if (this.chapterHolder == null) {
                        // A record for the current book is created only when an index must be
                        // applied. Otherwise openBook gets the record as passed, which may be
                        // null.
                        this.chapterHolder = ReadRecord.forBook(BookReadingActivityNew.this.getCurrentBook().getBookID());
                    }
                    this.chapterHolder.setChapterIndex(selIndex);
                }
            }
            if (BookReadingActivityNew.this.pendingChapterIndex >= 0) {
                if (this.chapterHolder == null) {
                    this.chapterHolder = ReadRecord.forBook(BookReadingActivityNew.this.getCurrentBook().getBookID());
                }
                this.chapterHolder.setChapterIndex(BookReadingActivityNew.this.pendingChapterIndex);
                this.chapterHolder.setOffset(0);
                this.chapterHolder.setOffset(0);
                // The deep-link chapter opens at its start, with forced location.
                this.chapterHolder.setForceLocate(true);
            }
            BookReadingActivityNew.this.openBook(this.chapterHolder, true, "MyRunnable(" + this.tag + ")");
            BookReadingActivityNew.this.refreshAudioMenu();
        }
    }
}
