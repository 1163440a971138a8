package com.pelverix.activity;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.BookNoteRepository;
import com.pelverix.db.BookRepository;
import com.pelverix.db.ProgressRepository;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.ReadCallback;
import com.pelverix.model.Chapter;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.Book;
import com.pelverix.util.SearchModel;
import com.pelverix.util.SpeechSynthesizer;
import com.pelverix.util.AppUtils;
import com.pelverix.widget.BatteryView;
import com.pelverix.widget.SharePreTextView;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import roboguice.inject.InjectView;

/**
 * 阅读页面（新版）
 */
public class BookReadingActivityNew extends com.pelverix.activity.R2cActivity implements View.OnClickListener,View.OnTouchListener
                                                                                          ,AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
                                                                                          ,reader.page.ActivityCallback
                                                                                          ,com.pelverix.core.NoteHandler
                                                                                          ,com.pelverix.core.ReaderListener {

    /**
     * Only clicks are acted on. Show, failure and close events for this ad slot are deliberately
     * ignored.
     */
    private class ChapterContentAdListener implements com.ads.mediation.AdvertListener {

        @Override
        public void onAdShow(Object data) {

        }

        @Override
        public void onAdFailed(String reason) {

        }

        @Override
        public void onAdClick(Object data) {
            // Forwards to the owning activity, which is why this listener is an inner class rather
            // than static.
            BookReadingActivityNew.this.onChapterContentAdClicked();
        }

        @Override
        public void onAdClose() {

        }
    }

    /**
     * Only clicks are acted on, as with the chapter content ad; the other callbacks do nothing.
     */
    private class ChapterEndAdListener implements com.ads.mediation.AdvertListener {

        @Override
        public void onAdShow(Object data) {

        }

        @Override
        public void onAdFailed(String reason) {

        }

        @Override
        public void onAdClick(Object data) {
            BookReadingActivityNew.this.onChapterEndAdClicked();
        }

        @Override
        public void onAdClose() {

        }
    }

    /**
     * A click passes the ad's own data object on for reporting. Show, failure and close events are
     * ignored.
     */
    private class InterstitialAdListener implements com.ads.mediation.AdvertListener {

        @Override
        public void onAdShow(Object data) {

        }

        @Override
        public void onAdFailed(String reason) {

        }

        @Override
        public void onAdClick(Object data) {
            BookReadingActivityNew.this.reportAdClick(data);
        }

        @Override
        public void onAdClose() {

        }
    }

    /**
     * Same click-only reporting as the interstitial listener, but for the banner slot.
     */
    private class BannerAdListener implements com.ads.mediation.AdvertListener {

        @Override
        public void onAdShow(Object data) {

        }

        @Override
        public void onAdFailed(String reason) {

        }

        @Override
        public void onAdClick(Object data) {
            BookReadingActivityNew.this.reportAdClick(data);
        }

        @Override
        public void onAdClose() {

        }
    }

    /**
     * Serializable so a reading span can travel in an Intent or Bundle extra; the serialVersionUID
     * is pinned so stored or passed instances still deserialize after the class changes. The
     * constructor takes chapters first and offsets second, which is a different order from the
     * field list, so positional arguments are easy to swap.
     */
    private static class ReadingPosition implements Serializable {

        private static final long serialVersionUID = 1L;

        private int startChapter;

        private int endChapter;

        private int startOffset;

        private int endOffset;

        /**
         * Not set by the constructor, so every new position starts with 0 until setSelected is
         * called.
         */
        private int selected = 0;

        private int wordCount;

        public ReadingPosition(int startChapter, int endChapter,int startOffset,int endOffset,int wordCount) {
            this.startChapter=startChapter;
            this.endChapter=endChapter;
            this.startOffset=startOffset;
            this.endOffset=endOffset;
            this.wordCount=wordCount;
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        /**
         * Despite the name, this returns the start chapter index given to the constructor, not a
         * page number.
         */
        public int getStartPage() {
            return startChapter;
        }
        /**
         * Returns the end chapter index, the same naming mismatch as getStartPage.
         */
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
     * Static, and holds the adapter only through a WeakReference, so queued messages do not keep
     * the list adapter alive after the screen is gone. The no-arg Handler constructor binds to the
     * creating thread's Looper and throws if that thread has none. Create it on the UI thread,
     * because each message refreshes the adapter.
     */
    public static class SearchResultHandler extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef=null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            // With a null adapter, no reference is kept and every message is silently dropped.
            if(adapter!=null){
                adapterRef=new WeakReference<>(adapter);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The adapter may have been collected between posting and delivery; such messages are
            // discarded.
            if(adapterRef==null||adapterRef.get()==null){
                return;
            }
            GlobalSearchAdapter adapter=adapterRef.get();
            switch (msg.what) {
                // Only this message code is handled; any other what value falls through and is
                // ignored.
                case 1380095568:
                    // msg.obj must be a SearchModel.SearchResultItem, or the cast throws. Each
                    // message appends exactly one result and redraws the list.
                    adapter.addItem((SearchModel.SearchResultItem) msg.obj,null);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Inner, not static, because it writes straight into this activity's batteryView.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Guarded by action so that broadcasts other than battery changes are ignored.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // getInt returns 0 when the "level" extra is absent, so a missing value shows as
                // an empty battery.
                int level = intent.getExtras().getInt("level");			//获得当前电量
                BookReadingActivityNew.this.batteryView.setPower(level);
            }
        }
    }

    /**
     * Static, so it is shared by every instance of the activity and outlives any one of them. All
     * access must go through listenersLock.
     */
    private static List<com.pelverix.core.NoteHandler> listeners = new ArrayList<com.pelverix.core.NoteHandler>();
    private static final Object listenersLock = new Object();
    public static final com.core.sdk.core.EventType logger = new com.core.sdk.core.EventType(BookReadingActivityNew.class.getName());
    private static volatile com.pelverix.core.ReadStyle currentStyle = null;
    private static List<com.pelverix.core.ChapterInfo> chapterInfoList=null;
    private static int curIndex=-100;
    /**
     * 上一次读的书籍id
     */
    private static String lastBookID="";
    private static volatile HashMap<String,String> vis=null;
    private static final Object lockSaver=new Object();

     @InjectView(R.id.layout_reader_progress_chapter_pre)
     View preChapterBtn;

     @InjectView(R.id.layout_reader_progress_chapter_next)
     View nextChapterBtn;

     @InjectView(R.id.layout_reader_progress_chapter_title)
     TextView chapterTitleText;

     @InjectView(R.id.layout_reader_progress_show_index)
     TextView pageText;

     @InjectView(R.id.layout_reader_progress_chapter_layout)
     View progressLayout;

     @InjectView(R.id.layout_reader_progress_seekbar_day)
     SeekBar readProgressSeekBar;
     @InjectView(R.id.layout_reader_progress_seekbar_night)
     SeekBar readProgressSeekBarNight;

     @InjectView(R.id.layout_reader_yuyin_menu_root)
     View audioMenuLayout;

     @InjectView(R.id.act_book_reading_battery_tv)
     BatteryView batteryView;

     @InjectView(R.id.act_book_reading_cur_time_tv)
     TextView timeText;

     @InjectView(R.id.act_book_reading_grobal_progress_tv)
     TextView process;


     @InjectView(R.id.layout_reader_bottom_menu_buy)
     ImageView bookBuyBtn;

     @InjectView(R.id.act_book_reading_top_panel)
     View topMenuLayout;

     @InjectView(R.id.layout_reader_bottom_menu_night_iv)
     ImageView nightModeImg;

     @InjectView(R.id.layout_reader_bottom_menu_night_tv)
     TextView nightModeText;

    @Inject
    BookRepository bookRepository;

    @Inject
    ProgressRepository progressRepository;

    @Inject
    BookNoteRepository bookNoteRepository;

     ViewGroup sharePageLayout;
     ImageView logoImage;
     ImageView shareBG;
     SharePreTextView shareBookIntro;
     TextView shareBookTitle;
     Bitmap shareQrCodeBitmap;

     @InjectView(R.id.layout_reader_share_top_scroll_view)
     ScrollView scrollView;

    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    @InjectView(R.id.act_book_reading_rd_close)
    View redCross;
     @InjectView(R.id.layout_reader_advert_content_iv)
     ImageView adBanner1Img;
     @InjectView(R.id.act_book_reading_adv_tips)
     TextView adTipsTv;

     @InjectView(R.id.act_book_reading_gdt_banner_close_iv_layout)
     ViewGroup gdtBannerCloseIvLayout;

    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;

    @InjectView(R.id.act_book_reading_gdt_banner_close_iv)
    ImageView gdtBannerCloseIv;
    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView brandVipAdBanner;
    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView brandVipAdBanner1;

    com.ads.mediation.AdHandle brandVipAdBanner2Handle;

     @InjectView(R.id.act_book_reading_self_banner_layout)
     ViewGroup centerAdLayout;
     @InjectView(R.id.layout_reader_advert_content_iv)
     ImageView centerAdIcon;
    SecondaryTitle centerAdTitle;
     @InjectView(R.id.layout_reader_advert_top_banner_iv)
     LinearLayout linearLayout;
     @InjectView(R.id.layout_reader_advert_tmp_1_tmp_two)
     View one;
     @InjectView(R.id.layout_reader_advert_top_banner_ping_bi_view)
     View bannerPingbi;

     TextView bannerText1;

     @InjectView(R.id.layout_reader_bottom_menu_top_layout)
     View progressBottomView;

     @InjectView(R.id.layout_reader_yuyin_seek_bar_day)
     SeekBar yuyinSeekBar;
     @InjectView(R.id.layout_reader_yuyin_seek_bar_night)
     SeekBar yuyinSeekBar2;

     @InjectView(R.id.layout_reader_yuyin_timer_radio_group)
     RadioGroup yuyinTimerRadioGroup;

     @InjectView(R.id.layout_reader_yuyin_speaker_more)
     View yuyinSpeakerForMore;

     @InjectView(R.id.layout_reader_yuyin_exit)
     View yuyinExit;

     @InjectView(R.id.layout_reader_yuyin_time_15)
     RadioButton yuyinTime15;

     @InjectView(R.id.layout_reader_yuyin_time_30)
     RadioButton yuyinTime30;

     @InjectView(R.id.layout_reader_yuyin_time_60)
     RadioButton yuyinTime60;

     @InjectView(R.id.layout_reader_yuyin_time_90)
     RadioButton yuyinTime90;

     @InjectView(R.id.layout_reader_yuyin_page_next)
     ImageView yuyinPageNext;

     @InjectView(R.id.layout_reader_yuyin_page_pre)
     ImageView yuyinPagePre;

     @InjectView(R.id.layout_reader_yuyin_page_play_or_pause)
     ImageView yuyinPlayOrPause;

     @InjectView(R.id.layout_reader_yuyin_speaker_1)
     TextView yuyinSpeaker1;

     @InjectView(R.id.layout_reader_yuyin_speaker_2)
     TextView yuyinSpeaker2;

     @InjectView(R.id.layout_reader_yuyin_speaker_3)
     TextView yuyinSpeaker3;

     @InjectView(R.id.layout_reader_bottom_menu_comments_count)
     TextView bookCommentTv;

     @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
     RadioGroup shareLayoutRadioGroup;

     @InjectView(R.id.layout_reader_share_bg_radio_group)
     RadioGroup shareBGRadioGroup;

     @InjectView(R.id.layout_reader_share_btn)
     View shareBtn;

     @InjectView(R.id.layout_reader_share_root_layout)
     View shareLayout;

     @InjectView(R.id.layout_reader_share_top_close_iv)
     View shareCloseIv;


     @InjectView(R.id.layout_reader_share_bottom_layout)
     View shareBottomLayout;

     @InjectView(R.id.act_book_reading_progress_loading)
     View progressContianer;

     /**
      * Volatile because the reader view reference may be read off the UI thread.
      */
     @InjectView(R.id.act_book_reading_layout)
     private volatile SimpleReaderView readWindow;

    private boolean autoHide;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
     ProgressBar progressLineView;

    private Animator animatorA;
    private Animator animatorB;
    private View selfBannerParentLayout;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
     ProgressBar progressLineViewNight;

    private com.ads.mediation.AdHandle readerAdHandle;
    private com.ads.mediation.AdHandle baiduBannerHandle;
    @InjectView(R.id.act_book_reading_self_banner_iv)
    private ImageView selfBannerImgView;
    private String selfBannerLastImgURL;
    private com.ads.mediation.AdHandle lenovoyCPCHandle;
    private String currentBookID;

    @InjectView(R.id.act_read_sel_start_iv)
    ImageView act_read_sel_start_iv;

    @InjectView(R.id.act_read_sel_end_iv)
    ImageView act_read_sel_end_iv;

    @InjectView(R.id.act_read_sel_canvas_sv)
    SelectionView act_read_sel_canvas_sv;

    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleGroup;

    @InjectView(R.id.layout_reader_style_root)
    ViewGroup layoutStyleRoot;

    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView styleFontSizeReduce;

    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView styleFontSizePlus;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar styleBrightness;

    @InjectView(R.id.layout_reader_style_seekbar_night)
    SeekBar styleBrightnessNight;

    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView styleFontGrid;
    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_style_more_setting)
    TextView styleFontMoreText;

    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomRootView;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomDirBtn;

    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMoreMenuIv;

    @InjectView(R.id.layout_reader_bottom_menu_options)
    View bottomOptionsBtn;

    @InjectView(R.id.layout_reader_bottom_menu_yunyin)
    View bottomYuyinBtn;

    @InjectView(R.id.layout_reader_bottom_menu_comments)
    View bottomCommentsBtn;

    @InjectView(R.id.layout_reader_bottom_menu_night)
    View bottomNightBtn;

    @InjectView(R.id.layout_reader_bottom_menu_top_left_layout)
    View bottomTopLayout;

    @InjectView(R.id.layout_reader_bottom_menu_title)
    TextView bottomTitleTv;

    private BatteryReceiver batteryReceiver=null;

    private int bannerHeight = 0;

    /**
     * Volatile, and replaced only through setCurrentBook, which refuses null.
     */
    private volatile Book currentBook=null;

    GlobalSearchAdapter searchAdapter=null;

    /**
     * Volatile so that page-turn counts written on one thread are visible on others.
     */
    private volatile int pageChangeCount=0;

    //加载章节失败标识
    private final int loadChapterFailed;
    private final String buyBookText;
    private final AtomicLong lastActionTime;
    private AtomicBoolean chapterLoading;
    private volatile com.pelverix.core.PageRecord currentPageRecord;
    private final AtomicLong lastRefreshTime;
    private long refreshInterval;
    private com.pelverix.core.ReaderSettings readerSettings;
    private boolean settingsChanged;
    private int drawTimes;
    private final AtomicBoolean closing;
    private ReadCallback readCallback;
    private final int whatLoadStart;
    private final int whatLoadEnd;
    private final int whatPageTurn;
    private final int whatAdShown;
    private final int whatAdHidden;
    private final int whatAdClosed;
    private final int whatAdRefresh;
    ReaderHelper readerHelper;
    private final AtomicLong lastSaveTime;
    private final AtomicInteger lastChapterIndex;
    private final AtomicLong lastClickTime;
    private volatile int lastCloseToCount;
    private final AtomicLong lastTouchTime;
    private final int defaultDuration;
    int menuState;
    private volatile String pendingChapterId;
    private volatile int pendingChapterIndex;
    private volatile SpeechSynthesizer speechSynthesizer;
    private SpeechSynthesisListener speechListener;
    private volatile com.pelverix.core.PageRecord previousPageRecord;
    private volatile status.SourceType sourceType;
    private volatile List<Chapter> chapterList;
    ScheduledExecutorService scheduler;
    ScheduledFuture scheduledFuture;
    private volatile AtomicLong speechStartTime;
    SparseArray<TextView> speakerViews;
    private volatile String speakerName;
    private volatile boolean speaking;
    private String shareText;
    private final AtomicBoolean shareLoading;
    String shareUrl;
    private Bitmap shareBitmap;
    private String shareImagePath;
    private final AtomicReference<pending.PendingRequest> pendingRequest;
    private final Map<String, String> extraParams;
    private final AtomicBoolean paramsLoaded;
    private volatile int adRequestCount;
    private final int adStateHidden;
    private final int adStateClosed;
    private final int adStateVip;
    private final int bannerAdCode;
    private long bannerAdTimeout;
    private final int chapterAdCode;
    private long chapterAdTimeout;
    private final int pageAdCode;
    private long pageAdTimeout;
    private final int adStateFailed;
    private volatile int lastAdPage;
    private final AtomicLong lastAdShowTime;
    private final AtomicBoolean adLoading;
    private final AtomicBoolean adShowing;
    private int lastAdIndex;
    private final AtomicLong lastAdLoadTime;
    private volatile int lastBannerIndex;
    private final AtomicLong lastBannerLoadTime;
    private final List<BannerItem2> bannerItems;
    private volatile com.ads.mediation.AdPlatform bannerPlatform;
    private int bannerShowCount;
    private final AtomicLong lastBannerShowTime;
    private Bitmap bannerBitmap;
    private status.LoadState loadState;
    BannerAdListener bannerAdListener;
    InterstitialAdListener interstitialAdListener;
    ChapterEndAdListener chapterEndAdListener;
    ChapterContentAdListener chapterContentAdListener;
    private final AtomicInteger requestCount;
    private final AtomicInteger retryCount;
    private com.ads.mediation.AdPlatform chapterPlatform;
    private AtomicInteger clickCount;
    private int lastClickIndex;
    private final String channelKey;

    /**
     * Timing fields are in milliseconds. For example, refreshInterval 120000 is two minutes, and
     * each ad timeout of 15000 is fifteen seconds. All message codes and ad state codes are final
     * and fixed here, so they cannot vary per instance.
     */
    public BookReadingActivityNew() {
        loadChapterFailed=-13;
        buyBookText="\u8d2d\u4e70\u672c\u4e66";
        lastActionTime=new AtomicLong(0L);
        chapterLoading=new AtomicBoolean(false);
        currentPageRecord=null;
        lastRefreshTime=new AtomicLong(0L);
        refreshInterval=120000L;
        readerSettings=null;
        settingsChanged=false;
        drawTimes=0;
        closing=new AtomicBoolean(false);
        readCallback=new ReadCallbackHandler();
        whatLoadStart=10;
        whatLoadEnd=11;
        whatPageTurn=12;
        whatAdShown=110;
        whatAdHidden=111;
        whatAdClosed=112;
        whatAdRefresh=114;
        readerHelper=null;
        lastSaveTime=new AtomicLong(0L);
        // Index and page trackers start at -1 rather than 0, so the first real value always
        // differs from the initial one.
        lastChapterIndex=new AtomicInteger(-1);
        lastClickTime=new AtomicLong();
        lastCloseToCount=0;
        lastTouchTime=new AtomicLong();
        defaultDuration=120;
        menuState=0;
        pendingChapterId=null;
        pendingChapterIndex=-1;
        speechSynthesizer=null;
        speechListener=null;
        previousPageRecord=null;
        sourceType=status.SourceType.unknow;
        chapterList=null;
        scheduler=null;
        scheduledFuture=null;
        speechStartTime=new AtomicLong(0L);
        speakerViews=new SparseArray<>();
        speakerName=null;
        speaking=false;
        shareText=null;
        shareLoading=new AtomicBoolean(false);
        shareUrl=null;
        shareBitmap=null;
        shareImagePath=null;
        pendingRequest=new AtomicReference<>();
        extraParams=new HashMap<>();
        paramsLoaded=new AtomicBoolean(false);
        adRequestCount=0;
        adStateHidden=-2;
        adStateClosed=-3;
        adStateVip=-1205;
        bannerAdCode=-407;
        bannerAdTimeout=15000L;
        chapterAdCode=-408;
        chapterAdTimeout=15000L;
        pageAdCode=-1409;
        pageAdTimeout=15000L;
        adStateFailed=-4;
        lastAdPage=-1;
        lastAdShowTime=new AtomicLong(0L);
        adLoading=new AtomicBoolean(false);
        adShowing=new AtomicBoolean(false);
        lastAdIndex=-1;
        lastAdLoadTime=new AtomicLong(0L);
        lastBannerIndex=-1;
        lastBannerLoadTime=new AtomicLong(0L);
        bannerItems=new ArrayList<>();
        // Both ad platform fields start at AdPlatform.none rather than null.
        bannerPlatform=com.ads.mediation.AdPlatform.none;
        bannerShowCount=0;
        lastBannerShowTime=new AtomicLong(0L);
        bannerBitmap=null;
        // The load state starts at IDLE, and sourceType at unknow, so neither is null before a
        // book is opened.
        loadState=status.LoadState.IDLE;
        bannerAdListener=null;
        interstitialAdListener=null;
        chapterEndAdListener=null;
        chapterContentAdListener=null;
        requestCount=new AtomicInteger(0);
        retryCount=new AtomicInteger(0);
        chapterPlatform=com.ads.mediation.AdPlatform.none;
        clickCount=new AtomicInteger(0);
        lastClickIndex=-1;
        channelKey="shuxiang";
    }

    /**
     * Null is ignored. Duplicates are not filtered, so adding the same handler twice stores it
     * twice.
     */
    public static void addListener(com.pelverix.core.NoteHandler listener){
        if(listener!=null){
            synchronized (listenersLock) {
                listeners.add(listener);
            }
        }
    }
    public static void clearListeners(){
        synchronized (listenersLock) {
            listeners.clear();
        }
    }
    /**
     * Returns null when nothing is registered. Only the earliest-added handler is ever returned
     * here.
     */
    public static com.pelverix.core.NoteHandler getFirstListener(){
        synchronized (listenersLock) {
            if (listeners.size() == 0)
                return null;
            return listeners.get(0);
        }
    }

    /**
     * Null until setGlobalCallback has been given a non-null style. The value is static and
     * volatile, so it is visible across threads and shared by all instances.
     */
    public static com.pelverix.core.ReadStyle getGlobalCallback(){
        return currentStyle;
    }
    /**
     * A null argument is ignored, so this setter can replace the style but never clear it.
     */
    public static void setGlobalCallback(com.pelverix.core.ReadStyle callback){
        if(callback!=null){
            currentStyle = callback;
        }
    }

    /**
     * A null book leaves the current book unchanged. The caller key and the book's SF (serialized
     * as JSON, or "" when absent) are logged before the swap, so each replacement can be traced to
     * its caller.
     */
    private void setCurrentBook(Book book,String key){
        if(book!=null){
            String sf="";
            if(book.getBookSF()!=null){
                sf = common.GsonUtil.getGson().toJson(book.getBookSF());
            }
            com.core.sdk.core.Logger.e(tag,"setCurBook(),from="+key+",sf="+sf);
            this.currentBook=book;
        }
    }

    private Book getCurrentBook(){
        return this.currentBook;
    }
    /**
     * Shorthand for the non-fattened variant, which writes isFattenedBook=false.
     */
    public static Intent createOpenBookIntent(Context context,Book book){
        return createFattenedBookIntent(context,book,false);
    }
    /**
     * With no context, the application context is used. Starting an activity from a non-Activity
     * context requires FLAG_ACTIVITY_NEW_TASK, which is why the flag is added only on that branch.
     */
    public static Intent createFattenedBookIntent(Context context,Book book,boolean fatten){
        Intent intent=null;
        if(context!=null){
            intent=new Intent(context,
                    BookReadingActivityNew.class);
        }else{
            intent=new Intent(SupperApplication.getInstance(),BookReadingActivityNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setAction("ACTION_NORMAL_DEFAULT");
        Bundle bundle=new Bundle();
        // The book is stored even when null. book_id is added only for a non-null book, so a null
        // book yields an intent without an id.
        bundle.putSerializable("book", book);
        if(book!=null){
            bundle.putSerializable("book_id", book.getBookID());
        }
        intent.putExtras(bundle);
        intent.putExtra("isFattenedBook",fatten);
        return intent;
    }

    /**
     * Same context handling as createFattenedBookIntent, but with a different action and without
     * the isFattenedBook extra. A receiver reading that flag will therefore get its default.
     */
    public static Intent createChangeChapterIntent(Context context,Book book){
        Intent intent=null;
        if(context!=null){
            intent=new Intent(context,
                    BookReadingActivityNew.class);
        }else{
            intent=new Intent(SupperApplication.getInstance(),BookReadingActivityNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.setAction("ACTION_CHANGE_INDEX_FROM_BOOK_DETAIL");
        Bundle bundle=new Bundle();
        bundle.putSerializable("book",book);

        if(book!=null){
            bundle.putSerializable("book_id",book.getBookID());
        }

        intent.putExtras(bundle);
        return intent;
    }
    /**
     * Context must be non-null here: unlike the helpers above, there is no application-context
     * fallback, and the Intent constructor needs a context to resolve the package.
     */
    public static Intent createOpenBookByIdIntent(Context context,String bookId){
        Intent intent=new Intent(context,BookReadingActivityNew.class);
        intent.setAction("ACTION_NORMAL_DEFAULT");
        Bundle bundle=new Bundle();
        // The id goes in as a Serializable, while the shelf variant below uses putString under the
        // same "book_id" key.
        bundle.putSerializable("book_id",bookId);
        intent.putExtras(bundle);
        return intent;
    }
    /**
     * Carries only the id and the shelf flag, with no "book" extra. The book itself has to be
     * resolved from the id.
     */
    public static Intent createOpenBookByIdIntentWithShelf(Context context,String bookId,boolean needAddToShelf){
        Intent intent=new Intent(context,BookReadingActivityNew.class);
        intent.setAction("ACTION_NORMAL_DEFAULT");
        Bundle bundle=new Bundle();
        bundle.putString("book_id",bookId);
        bundle.putBoolean("_need_add_to_book_shelf_",needAddToShelf);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_reading;
    }

     /**
      * The status bar is left untouched on devices where AppUtils reports that colouring is
      * unsupported.
      */
     @Override
     protected void applyStatusBarStyle() {
         if(AppUtils.isStatusBarColorSupported()){
             boolean isNight=isNightMode();
             // night mode uses the reader's dark color, otherwise opaque black
             AppUtils.setStatusBarColor(getWindow(),isNight? getResources().getColor(R.color.col_101418):-16777216);
         }
     }
}
