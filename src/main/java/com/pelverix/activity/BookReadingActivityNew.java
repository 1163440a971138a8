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
import com.pelverix.db.BookNoteDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.ReadStyleDao;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.OnMyTouchListener;
import com.pelverix.model.Chapter;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.Book;
import com.pelverix.model.PayInfo;
import android.widget.PopupWindow;
import com.pelverix.task.AddBooksToShelfTask;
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

import com.pelverix.util.AccountUtils;
import tracking.ActionType;
import android.app.Activity;
import com.ads.mediation.AdBinder;
import com.ads.mediation.impl.AdErrorFormatter;
import com.ads.mediation.AdFactory;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdInfo;
import ads.AdItem;
import com.ads.mediation.impl.AdListResult;
import com.ads.mediation.AdManager;
import ad.AdParams;
import ads.AdPlacements;
import ads.AdSlot2;
import com.ads.mediation.AdPlatform;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.task.AddBookmarkTask;
import com.ads.mediation.AdvertListener;
import com.pelverix.util.AdvertNavigator;
import android.app.AlertDialog;
import dialog.AlertDialogFactory;
import com.pelverix.util.AnalyticsUtil;
import android.view.animation.Animation;
import com.pelverix.util.AnimationUtil;
import com.pelverix.model.AppConfig;
import tracking.AppPage;
import com.pelverix.audio.AudioPlayService;
import com.ads.mediation.impl.BaseAdvert;
import com.core.sdk.core.BaseApplication;
import android.graphics.drawable.BitmapDrawable;
import analyticsmodel.BookAction;
import analytics.BookActionRecorder;
import com.pelverix.model.BookClubInfo;
import exceptions.BookFileNotFoundException;
import com.pelverix.task.BookInfoUpdateTask;
import com.pelverix.task.BookOpenInitTask;
import com.pelverix.task.BookOpenTask;
import exceptions.BookReloadException;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.task.BookBuyTask;
import com.pelverix.task.RecDialogTask;
import enums.BookStatus;
import com.pelverix.model.Book.BookType;
import com.pelverix.util.BrightnessUtil;
import android.os.Build;
import com.pelverix.task.BuyStateTask;
import android.accounts.Account;
import com.pelverix.core.ChapterInfo;
import com.pelverix.model.BfdParams;
import com.pelverix.task.BatchBuyTask;
import com.pelverix.util.StatUtil;
import exceptions.FatalException;
import android.accounts.OperationCanceledException;
import services.BookService;
import com.lg.qrcode.sample.CaptureActivity;
import com.pelverix.task.online.ChapterListUpdateTask;
import exceptions.ChapterLockedException;
import exceptions.ChapterNeedBuyException;
import notch.ChapterSpaceHolder;
import com.pelverix.model.ChapterUnlockConfig;
import com.pelverix.task.CheckBookExistsTask;
import com.pelverix.task.CheckBoughtTask;
import exceptions.CodedException;
import com.pelverix.model.CoinFetchInfo;
import android.graphics.Color;
import com.pelverix.task.CommentCountTask;
import java.net.ConnectException;
import org.apache.http.conn.ConnectTimeoutException;
import com.pelverix.core.wdiget.CurlView;
import common.DateUtil;
import common.DateUtil2;
import common.DensityUtil;
import com.pelverix.task.DeviceInfoTask;
import dialog.DialogDismissListener;
import dialog.DialogHelper;
import bookinfo.Discount;
import bookinfo.ReaderInfo;
import com.pelverix.task.DownloadTask;
import pub.devrel.easypermissions.EasyPermissions;
import exceptions.ErrorCode;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.pelverix.task.RemoveFattenedTask;
import com.pelverix.model.FeatureFlags;
import entity.FeedbackConfig;
import java.io.File;
import com.pelverix.task.FontThemeLoadTask;
import android.text.style.ForegroundColorSpan;
import com.pelverix.task.GetBookShelfBannerTask;
import android.view.Gravity;
import com.google.gson.Gson;
import common.GsonUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.iflytek.cloud.InitListener;
import android.view.inputmethod.InputMethodManager;
import android.content.IntentFilter;
import com.google.gson.JsonSyntaxException;
import android.view.KeyEvent;
import com.pelverix.model.LandInfo;
import com.pelverix.model.LauncherPage;
import android.view.LayoutInflater;
import com.pelverix.task.LimitFreeTask;
import java.util.concurrent.LinkedBlockingQueue;
import com.pelverix.task.LoadAdvertContentTask;
import com.pelverix.task.LoadAdvertSelfTask;
import com.pelverix.task.LoadBookByIdTask;
import com.pelverix.task.online.LoadBuyedMapTask;

import enums.LoadStatus;
import enums.LoadType;
import java.util.Locale;
import common.LogUtils;
import com.core.sdk.core.Logger;
import utils.MathUtil;
import android.view.MotionEvent;
import com.pelverix.widget.MyAppWidgetProviderNew;
import exceptions.NetworkDisconnectedException;
import exceptions.NetworkException;
import network.NetworkState;
import common.NetworkUtil;
import com.pelverix.model.Note;
import android.animation.ObjectAnimator;
import com.pelverix.model.OnMyTouchListener;
import com.pelverix.task.online.OnlineBookOpenTask;
import com.pelverix.task.online.OnlineBuyTask;
import reader.page.PageBuilder;
import com.pelverix.core.PageInfo;
import reader.page.PageItem;
import com.pelverix.model.PageRegistry;
import enums.PayPosition;
import permission.PermissionCallback;
import permission.PermissionManager;
import android.widget.PopupWindow;
import app.data.model.PurchaseRecord;
import java.util.Queue;
import java.util.Random;
import com.pelverix.model.ReadLog;
import com.pelverix.model.ReadLogSender;
import com.pelverix.core.ReadRecord;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.core.ReadStyle;
import com.pelverix.core.ReadStyleConverter;
import com.pelverix.model.ReadTheme;
import com.pelverix.task.ReaderTaskManager;
import com.pelverix.task.ResetVideoTask;
import android.content.res.Resources;
import ads.RewardRanking;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import com.pelverix.util.ScreenshotUtil;
import java.util.Set;
import com.pelverix.service.SettingService;
import android.provider.Settings;
import java.net.SocketTimeoutException;
import android.text.SpannableString;
import android.text.Spanned;
import com.pelverix.model.SpeakerInfo;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import tracking.StatRecord;
import common.StringUtil;
import com.pelverix.base.SupperActivity;
import com.iflytek.cloud.SynthesizerListener;
import android.os.SystemClock;
import com.core.sdk.task.TaskExecutor;
import theme.ThemeManager;
import state.ThemeState;
import java.util.concurrent.TimeUnit;
import android.widget.Toast;
import common.ToastUtil;
import com.pelverix.model.TtsResponse;
import com.google.gson.reflect.TypeToken;
import com.core.sdk.core.UITask;
import java.net.UnknownHostException;
import com.pelverix.model.UploadConfig;
import app.data.model.UploadManager;
import android.net.Uri;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import android.view.Window;
import android.view.WindowManager;
import com.google.zxing.WriterException;
import com.pelverix.model.Bookmark;
import com.pelverix.task.LoadVipTask;
import com.pelverix.task.ShareUrlTask;
import com.pelverix.util.EyeProtectUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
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
    private class AdEventReceiver implements com.ads.mediation.AdvertListener {

        @Override
        public void onAdLoaded(Object data) {

        }

        @Override
        public void onAdFailed(String reason) {

        }

        @Override
        public void onAdClicked(Object data) {
            // Forwards to the owning activity, which is why this listener is an inner class rather
            // than static.
            BookReadingActivityNew.this.reportChapterContentClick();
        }

        @Override
        public void onAdClosed() {

        }
    }

    /**
     * Only clicks are acted on, as with the chapter content ad; the other callbacks do nothing.
     */
    private class AdEventLoader implements com.ads.mediation.AdvertListener {

        @Override
        public void onAdLoaded(Object data) {

        }

        @Override
        public void onAdFailed(String reason) {

        }

        @Override
        public void onAdClicked(Object data) {
            BookReadingActivityNew.this.reportChapterEndClick();
        }

        @Override
        public void onAdClosed() {

        }
    }

    /**
     * A click passes the ad's own data object on for reporting. Show, failure and close events are
     * ignored.
     */
    private class AdClickForwarder implements com.ads.mediation.AdvertListener {

        @Override
        public void onAdLoaded(Object data) {

        }

        @Override
        public void onAdFailed(String reason) {

        }

        @Override
        public void onAdClicked(Object data) {
            BookReadingActivityNew.this.reportInterstitialClick(data);
        }

        @Override
        public void onAdClosed() {

        }
    }

    /**
     * Same click-only reporting as the interstitial listener, but for the banner slot.
     */
    private class AltBannerListener implements com.ads.mediation.AdvertListener {

        @Override
        public void onAdLoaded(Object data) {

        }

        @Override
        public void onAdFailed(String reason) {

        }

        @Override
        public void onAdClicked(Object data) {
            BookReadingActivityNew.this.reportInterstitialClick(data);
        }

        @Override
        public void onAdClosed() {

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
    private static List<com.pelverix.core.ChapterInfo> chapterList=null;
    private static int sentinelValue=-100;
    /**
     * 上一次读的书籍id
     */
    private static String cachedBookId="";
    private static volatile HashMap<String,String> settingsCache=null;
    private static final Object settingsLock=new Object();

     @InjectView(R.id.layout_reader_progress_chapter_pre)
     View chapterPreView;

     @InjectView(R.id.layout_reader_progress_chapter_next)
     View chapterNextView;

     @InjectView(R.id.layout_reader_progress_chapter_title)
     TextView chapterTitleView;

     @InjectView(R.id.layout_reader_progress_show_index)
     TextView layout_reader_progress_show_index;

     @InjectView(R.id.layout_reader_progress_chapter_layout)
     View layout_reader_progress_chapter_layout;

     @InjectView(R.id.layout_reader_progress_seekbar_day)
     SeekBar progressDaySeekBar;
     @InjectView(R.id.layout_reader_progress_seekbar_night)
     SeekBar nightProgressSeekBar;

     @InjectView(R.id.layout_reader_yuyin_menu_root)
     View yuyinMenuRoot;

     @InjectView(R.id.act_book_reading_battery_tv)
     BatteryView batteryView;

     @InjectView(R.id.act_book_reading_cur_time_tv)
     TextView clockText;

     @InjectView(R.id.act_book_reading_grobal_progress_tv)
     TextView globalProgressText;


     @InjectView(R.id.layout_reader_bottom_menu_buy)
     ImageView buyButton;

     @InjectView(R.id.act_book_reading_top_panel)
     View topPanel;

     @InjectView(R.id.layout_reader_bottom_menu_night_iv)
     ImageView nightIcon;

     @InjectView(R.id.layout_reader_bottom_menu_night_tv)
     TextView nightTextView;

    @Inject
    ReadRecordDao bookRepository;

    @Inject
    ReadStyleDao progressRepository;

    @Inject
    BookNoteDao bookNoteDao;

     ViewGroup contentContainer;
     ImageView shareLogo;
     ImageView bgImage;
     SharePreTextView sharePreText;
     TextView shareBookTitle;
     Bitmap shareBitmap;

     @InjectView(R.id.layout_reader_share_top_scroll_view)
     ScrollView shareScrollView;

    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    @InjectView(R.id.act_book_reading_rd_close)
    View closeButton;
     @InjectView(R.id.layout_reader_advert_content_iv)
     ImageView advertBannerImage;
     @InjectView(R.id.act_book_reading_adv_tips)
     TextView advertTipsView;

     @InjectView(R.id.act_book_reading_gdt_banner_close_iv_layout)
     ViewGroup bannerCloseLayout;

    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;

    @InjectView(R.id.act_book_reading_gdt_banner_close_iv)
    ImageView bannerCloseImage;
    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvertImage;
    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertFirstImage;

    com.ads.mediation.AdHandle tertiaryAdManager;

     @InjectView(R.id.act_book_reading_self_banner_layout)
     ViewGroup selfBannerLayout;
     @InjectView(R.id.layout_reader_advert_content_iv)
     ImageView advertImage;
    SecondaryTitle advertConfig;
     @InjectView(R.id.layout_reader_advert_top_banner_iv)
     LinearLayout topBannerIv;
     @InjectView(R.id.layout_reader_advert_tmp_1_tmp_two)
     View advertTmpView;
     @InjectView(R.id.layout_reader_advert_top_banner_ping_bi_view)
     View topBannerBlockView;

     TextView infoTextView;

     @InjectView(R.id.layout_reader_bottom_menu_top_layout)
     View bottomMenuTop;

     @InjectView(R.id.layout_reader_yuyin_seek_bar_day)
     SeekBar yuyinDaySeekBar;
     @InjectView(R.id.layout_reader_yuyin_seek_bar_night)
     SeekBar yuyinNightSeekBar;

     @InjectView(R.id.layout_reader_yuyin_timer_radio_group)
     RadioGroup timerRadioGroup;

     @InjectView(R.id.layout_reader_yuyin_speaker_more)
     View speakerMoreView;

     @InjectView(R.id.layout_reader_yuyin_exit)
     View yuyinExitView;

     @InjectView(R.id.layout_reader_yuyin_time_15)
     RadioButton timer15Button;

     @InjectView(R.id.layout_reader_yuyin_time_30)
     RadioButton timer30Button;

     @InjectView(R.id.layout_reader_yuyin_time_60)
     RadioButton yuyinTime60Radio;

     @InjectView(R.id.layout_reader_yuyin_time_90)
     RadioButton time90Button;

     @InjectView(R.id.layout_reader_yuyin_page_next)
     ImageView pageNextButton;

     @InjectView(R.id.layout_reader_yuyin_page_pre)
     ImageView pagePreButton;

     @InjectView(R.id.layout_reader_yuyin_page_play_or_pause)
     ImageView playPauseButton;

     @InjectView(R.id.layout_reader_yuyin_speaker_1)
     TextView speaker1View;

     @InjectView(R.id.layout_reader_yuyin_speaker_2)
     TextView speaker2View;

     @InjectView(R.id.layout_reader_yuyin_speaker_3)
     TextView speakerTextView;

     @InjectView(R.id.layout_reader_bottom_menu_comments_count)
     TextView commentsCountView;

     @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
     RadioGroup shareRadioGroup;

     @InjectView(R.id.layout_reader_share_bg_radio_group)
     RadioGroup bgRadioGroup;

     @InjectView(R.id.layout_reader_share_btn)
     View shareButton;

     @InjectView(R.id.layout_reader_share_root_layout)
     View shareRootLayout;

     @InjectView(R.id.layout_reader_share_top_close_iv)
     View shareCloseView;


     @InjectView(R.id.layout_reader_share_bottom_layout)
     View shareBottomLayout;

     @InjectView(R.id.act_book_reading_progress_loading)
     View progressLoading;

     /**
      * Volatile because the reader view reference may be read off the UI thread.
      */
     @InjectView(R.id.act_book_reading_layout)
     private volatile SimpleReaderView readerView;

    private boolean autoHide;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
     ProgressBar progressBar;

    private Animator rotateForwardAnimator;
    private Animator hideAnimator;
    private View selfBannerParentLayout;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
     ProgressBar nightProgressBar;

    private com.ads.mediation.AdHandle adBanner;
    private com.ads.mediation.AdHandle baiduBanner;
    @InjectView(R.id.act_book_reading_self_banner_iv)
    private ImageView selfBannerImageView;
    private String lastSelfImgUrl;
    private com.ads.mediation.AdHandle secondaryAdManager;
    private String bookId;

    @InjectView(R.id.act_read_sel_start_iv)
    ImageView selStartImage;

    @InjectView(R.id.act_read_sel_end_iv)
    ImageView selEndIv;

    @InjectView(R.id.act_read_sel_canvas_sv)
    SelectionView selectionView;

    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;

    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;

    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduceView;

    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar styleDaySeekBar;

    @InjectView(R.id.layout_reader_style_seekbar_night)
    SeekBar styleNightSeekBar;

    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView layout_reader_style_font_theme_lv;
    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSettingText;

    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;

    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;

    @InjectView(R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;

    @InjectView(R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYuyin;

    @InjectView(R.id.layout_reader_bottom_menu_comments)
    View commentsButton;

    @InjectView(R.id.layout_reader_bottom_menu_night)
    View nightView;

    @InjectView(R.id.layout_reader_bottom_menu_top_left_layout)
    View topLeftLayout;

    @InjectView(R.id.layout_reader_bottom_menu_title)
    TextView menuTitle;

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
    private volatile int pageTurnCount=0;

    //隐藏导航栏的消息
    private final int hideNavigationMessage;
    private final String buyBookText;
    private final AtomicLong lastActionTime;
    private AtomicLong chapterLoadFlag;
    private volatile com.pelverix.core.PageInfo activeTask;
    private final AtomicLong lastRefreshTime;
    private long autoHideDelayMs;
    private com.pelverix.core.ReadStyle readerSettings;
    private boolean settingsChanged;
    private int drawTimes;
    private final AtomicBoolean closing;
    private OnMyTouchListener readerCallback;
    private final int whatLoadStart;
    private final int whatLoadEnd;
    private final int whatPageTurn;
    private final int whatAdShown;
    private final int whatAdHidden;
    private final int whatAdClosed;
    private final int whatAdRefresh;
    ReadingHelper menuHelper;
    private final AtomicLong pageLoadCounter;
    private int currentChapterIndex;
    private final AtomicLong lastClickTime;
    private volatile int loadRetryCount;
    private final AtomicLong lastTouchTime;
    private final int defaultDuration;
    int menuState;
    private volatile String currentChapterId;
    private volatile int pendingChapterIndex;
    private volatile SpeechSynthesizer speechSynthesizer;
    private SpeechSynthesisListener readerState;
    private volatile com.pelverix.core.PageInfo loadTask;
    private volatile enums.BookStatus bookState;
    private volatile List<Chapter> chapterList2;
    ScheduledExecutorService scheduler;
    ScheduledFuture scheduledFuture;
    private volatile AtomicLong autoTurnTime;
    SparseArray<TextView> chapterTexts;
    private volatile String lastChapterKey;
    private volatile boolean speaking;
    private String shareText;
    private final AtomicBoolean shareLoading;
    String bookDetailText;
    private Bitmap shareBitmap2;
    private String shareImagePath;
    private final AtomicReference<bookinfo.Discount> discountHolder;
    private final Map<String, String> extraParams;
    private final AtomicBoolean paramsLoaded;
    private volatile int adRequestCount;
    private final int adStateHidden;
    private final int adStateClosed;
    private final int adStateVip;
    private final int bannerAdCode;
    private long bannerChangeTimeA;
    private final int chapterAdCode;
    private long adRefreshDelayMs;
    private final int pageAdCode;
    private long reloadIntervalMs;
    private final int adStateFailed;
    private volatile int lastAdPage;
    private final AtomicLong lastAdShowTime;
    private final AtomicBoolean adLoading;
    private final AtomicBoolean adShowing;
    private int lastAdIndex;
    private final AtomicLong lastReloadTime;
    private volatile int lastBannerIndex;
    private final AtomicLong lastBannerLoadTime;
    private final List<BannerItem2> selfAdverts;
    private volatile com.ads.mediation.AdPlatform bannerType;
    private int bannerShowCount;
    private final AtomicLong lastSelfBannerTime;
    private Bitmap selfBannerBitmap;
    private enums.LoadStatus advertLoadStatus;
    AltBannerListener altBannerListener;
    AdClickForwarder bannerListener;
    AdEventLoader audioListener;
    AdEventReceiver messageCallback;
    private final AtomicInteger pendingAdCount;
    private final AtomicInteger pendingActionCount;
    private com.ads.mediation.AdPlatform advertSource;
    private AtomicInteger advertState;
    private int lastClickIndex;
    private final String channelKey;

    /**
     * Timing fields are in milliseconds. For example, refreshInterval 120000 is two minutes, and
     * each ad timeout of 15000 is fifteen seconds. All message codes and ad state codes are final
     * and fixed here, so they cannot vary per instance.
     */
    public BookReadingActivityNew() {
        hideNavigationMessage=-13;
        buyBookText="\u8d2d\u4e70\u672c\u4e66";
        lastActionTime=new AtomicLong(0L);
        chapterLoadFlag=new AtomicLong(0L);
        activeTask=null;
        lastRefreshTime=new AtomicLong(0L);
        autoHideDelayMs=120000L;
        readerSettings=null;
        settingsChanged=false;
        drawTimes=0;
        closing=new AtomicBoolean(false);
        readerCallback=new ReaderTouchListener();
        whatLoadStart=10;
        whatLoadEnd=11;
        whatPageTurn=12;
        whatAdShown=110;
        whatAdHidden=111;
        whatAdClosed=112;
        whatAdRefresh=114;
        menuHelper=null;
        pageLoadCounter=new AtomicLong(0L);
        // Index and page trackers start at -1 rather than 0, so the first real value always
        // differs from the initial one.
        currentChapterIndex=-1;
        lastClickTime=new AtomicLong();
        loadRetryCount=0;
        lastTouchTime=new AtomicLong();
        defaultDuration=120;
        menuState=0;
        currentChapterId=null;
        pendingChapterIndex=-1;
        speechSynthesizer=null;
        readerState=null;
        loadTask=null;
        bookState=enums.BookStatus.unknow;
        chapterList2=null;
        scheduler=null;
        scheduledFuture=null;
        autoTurnTime=new AtomicLong(0L);
        chapterTexts=new SparseArray<>();
        lastChapterKey=null;
        speaking=false;
        shareText=null;
        shareLoading=new AtomicBoolean(false);
        bookDetailText=null;
        shareBitmap2=null;
        shareImagePath=null;
        discountHolder=new AtomicReference<>();
        extraParams=new HashMap<>();
        paramsLoaded=new AtomicBoolean(false);
        adRequestCount=0;
        adStateHidden=-2;
        adStateClosed=-3;
        adStateVip=-1205;
        bannerAdCode=-407;
        bannerChangeTimeA=15000L;
        chapterAdCode=-408;
        adRefreshDelayMs=15000L;
        pageAdCode=-1409;
        reloadIntervalMs=15000L;
        adStateFailed=-4;
        lastAdPage=-1;
        lastAdShowTime=new AtomicLong(0L);
        adLoading=new AtomicBoolean(false);
        adShowing=new AtomicBoolean(false);
        lastAdIndex=-1;
        lastReloadTime=new AtomicLong(0L);
        lastBannerIndex=-1;
        lastBannerLoadTime=new AtomicLong(0L);
        selfAdverts=new ArrayList<>();
        // Both ad platform fields start at AdPlatform.none rather than null.
        bannerType=com.ads.mediation.AdPlatform.none;
        bannerShowCount=0;
        lastSelfBannerTime=new AtomicLong(0L);
        selfBannerBitmap=null;
        // The load state starts at IDLE, and sourceType at unknow, so neither is null before a
        // book is opened.
        advertLoadStatus=enums.LoadStatus.IDLE;
        altBannerListener=null;
        bannerListener=null;
        audioListener=null;
        messageCallback=null;
        pendingAdCount=new AtomicInteger(0);
        pendingActionCount=new AtomicInteger(0);
        advertSource=com.ads.mediation.AdPlatform.none;
        advertState=new AtomicInteger(0);
        lastClickIndex=-1;
        channelKey="shuxiang";
        // 从各片段移来的状态，声明处没有初值，在此给出
        audioChanged=new AtomicBoolean(false);
        screenOn=new AtomicBoolean(false);
        isShowingMenu=new AtomicBoolean(false);
        exitPending=new AtomicBoolean(false);
        // -1 means no drag target of the progress bar is pending
        pendingPage=new AtomicInteger(-1);
        lastPageTime=new AtomicLong(0L);
        hasAdvert=new AtomicBoolean(false);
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
         if(AppUtils.canSetStatusBarColor()){
             boolean isNight=isNightMode();
             // night mode uses the reader's dark color, otherwise opaque black
             AppUtils.setStatusBarColor(getWindow(),isNight? getResources().getColor(R.color.col_101418):-16777216);
         }
     }


    private int statusBarHeight = 0;


    private AtomicBoolean audioChanged;


    private ReadRecord bookLoader;


    private final AtomicBoolean screenOn;


    private volatile int pageTurnCount2;


    private boolean freeReadTipShown;



    /**
     * 阅读加载Task是否是在加载中
     */
    private boolean bookOpening;


    private int awardUserTotal;


    private final AtomicBoolean isShowingMenu;


    private int bannerRetryCount;



    String chapterTitle;



    private final AtomicBoolean exitPending;



    private final AtomicInteger pendingPage;



    private final AtomicLong lastPageTime;


    private String lastLoadedTitle;




    int currentPage;



    private View bannerView;


    private volatile int gdtAdLoadState;



    private final AtomicBoolean hasAdvert;



    private volatile int ttAdLoadState;



    private int baiduLoadCount;


    /**
     * 0 means not loaded, 1 means a LoadAdvertSelfTask is running, 2 means the load has finished,
     * whether or not it succeeded.
     */
    private int selfAdvertLoadState;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.e(BookReadingActivityNew.class.getSimpleName(), "onCreate(),notchStatus=" + ChapterSpaceHolder.getNotchStatus(this));
        super.onCreate(savedInstanceState);

        initBannerChangeTime2();

        PageRegistry.getInstance().put(AppPage.yu_du, LauncherPage.getNewInstance());
        setDisableSwipe();
        initStatusBar();

        MyAppWidgetProviderNew.handleLaunchIntent(getIntent());
        resetBookStatus();
        clearBuyHistory();
        FontThemeLoadTask.preload();
        updateBackground();

        readerView.setSelectView(selStartImage, selEndIv, selectionView);
        readerView.setOnTextSelectedListener(this);
        readerView.setUserActionListener(this, this);
        this.menuHelper = new ReadingHelper(this);
        this.menuHelper.init(5);
        styleRoot.setOnClickListener(this);
        fontSizeReduceView.setOnClickListener(this);
        fontSizePlusView.setOnClickListener(this);
        moreSettingText.setOnClickListener(this);
        styleContentGroup.setOnClickListener(this);
        float alpha = AccountUtils.getBrightnessAlpha();
        // Maps the saved brightness alpha onto the seek bars, where a higher progress means a
        // lighter overlay. For example, alpha 0.5 gives 0, alpha 0.25 gives 50 and alpha 0 gives
        // 100. An alpha above 0.5 gives a negative progress, and the int cast truncates toward
        // zero.
        int progress = (int) ((0.5f - alpha) / 0.005f);
        topPanel.setAlpha(alpha);
        styleDaySeekBar.setProgress(progress);
        styleDaySeekBar.setOnSeekBarChangeListener(this);
        styleNightSeekBar.setProgress(progress);
        styleNightSeekBar.setOnSeekBarChangeListener(this);

        bottomMenuRoot.setOnClickListener(this);
        bottomMenuDir.setOnClickListener(this);
        nightView.setOnClickListener(this);
        bottomMenuOptions.setOnClickListener(this);
        bottomMenuYuyin.setOnClickListener(this);
        commentsButton.setOnClickListener(this);
        topLeftLayout.setOnClickListener(this);
        chapterPreView.setOnClickListener(this);
        chapterNextView.setOnClickListener(this);
        progressDaySeekBar.setOnSeekBarChangeListener(this);
        nightProgressSeekBar.setOnSeekBarChangeListener(this);
        yuyinMenuRoot.setOnClickListener(this);
        yuyinDaySeekBar.setOnSeekBarChangeListener(this);
        yuyinNightSeekBar.setOnSeekBarChangeListener(this);
        setupVoiceViews();

        timerRadioGroup.setOnCheckedChangeListener(this);
        yuyinExitView.setOnClickListener(this);
        bottomMenuMore.setOnClickListener(this);
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, batteryFilter);
        buyButton.setOnClickListener(this);

        addListener(this);
        int volume = AccountUtils.getSpeechSpeed();
        yuyinDaySeekBar.setProgress(volume);
        yuyinNightSeekBar.setProgress(volume);
        shareBottomLayout.setOnClickListener(this);

        try {
            // Before KitKat there is no sticky immersive mode, so when the system bars come back
            // the menu is toggled and a delayed message is posted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getGlobalView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            sendEmptyMessageDelayed(hideNavigationMessage, 600);
                            toggleBottomMenu();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ThemeManager.getInstance().applyTheme(getGlobalView());

        nightIcon.setSelected(isNightMode());
        if (nightIcon.isSelected())
            nightTextView.setText("日间");
        else
            nightTextView.setText("夜间");

        Intent intent = getIntent();
        String action = intent.getAction();
        // equalsIgnoreCase returns false for a null action, so an intent without one loads nothing
        // here.
        if ("android.intent.action.VIEW".equalsIgnoreCase(action)) {
            Uri mData = intent.getData();
            handleDeepLink(mData);
        } else if ("ACTION_NORMAL_DEFAULT".equalsIgnoreCase(action)
                || "ACTION_OPEN_IN".equalsIgnoreCase(action)
                || "ACTION_CHANGE_INDEX_FROM_BOOK_DETAIL".equalsIgnoreCase(action)) {
            Bundle bundle = intent.getExtras();
            // Without extras there is no book to open, and closing the alert finishes the
            // activity.
            if (bundle != null) {
                clearBuyHistory();
                Book book = (Book) bundle.getSerializable("book");
                setCurrentBook(book, "onCreate()");
                loadBook(book, 1);
            } else {
                SupperActivity.showMessageDialog(this, "错误提示", "参数异常，Book对象为空", "关闭", new DialogDismissListener.OnDialogCloseListener() {
                    @Override
                    public void onDismiss(Context context, Bundle data) {
                        BookReadingActivityNew.this.finish();
                    }
                }, null);
            }
        }
        // Ads and the unlock configuration load after the intent has been handled.
        loadAdvertContent();
        loadAdvertConfig(1);
        loadWatchVideoUnlockChapter();
    }



    private boolean isNightMode() {
        return ReadStyle.isNightMode();
    }



    @Override
    protected void onStart() {
        super.onStart();
        hideNavigation("onStart()");
    }



    private void hideNavigation(String from) {
        hideStatusBar();
        int flag = 0;
        try {
            Logger.e(tag, "hideNavBySelf(),from=" + from);
            // KitKat and later use sticky immersive flags, so swiped-in bars hide again by
            // themselves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            getWindow().getDecorView().setSystemUiVisibility(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same flags are also written to the window attributes. This happens only when a flag
        // was actually computed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (flag != 0) {
                Window _window = getWindow();
                WindowManager.LayoutParams params = _window.getAttributes();
                params.systemUiVisibility = flag;
                _window.setAttributes(params);
            }
        }
    }



    /**
     * Unlike onCreate, this path accepts only two actions and does not set the current book or
     * clear purchase history before loading. An unknown action shows a toast only in debug mode.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.VIEW".equalsIgnoreCase(action)) {
            handleDeepLink(intent.getData());
        } else if ("ACTION_NORMAL_DEFAULT".equalsIgnoreCase(action)
                || "ACTION_OPEN_IN".equalsIgnoreCase(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                final Book book = (Book) bundle.getSerializable("book");
                loadBook(book, 2);
            } else {
                SupperActivity.showMessageDialog(this, "错误提示", "参数异常，Book对象为空", "关闭", new DialogDismissListener.OnDialogCloseListener() {
                    @Override
                    public void onDismiss(Context context, Bundle data) {
                        BookReadingActivityNew.this.finish();
                    }
                }, null);
            }
        } else {
            if (AppConfig.isDebugModel()) {
                ToastUtil.show(this, "参数异常,Action=" + action);
            }
        }
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer to the banner's permission request (showSdkAdvertStep1).
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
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
                if (!freeReadTipShown && AnalyticsUtil.isAdvertOpen(book.getBookID())) {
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
                        record.setStartShowableIndex(0);
                        record.setStartIndexOfShowable(0);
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
                    record.setStartShowableIndex(note.getPageStartShowableIndex());
                    record.setStartIndexOfShowable(note.getPageStartIndexOfShowable());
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


    private static void resetStatus() {
        // Sets a value other than 12 so gotoSingleBuy may open the buy page again.
        sentinelValue = -100;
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


    private void loadVipInfo() {
        // After VIP info loads, the buy icon is refreshed so it reflects the new VIP state.
        new LoadVipTask(this) {
            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                super.onSuccess(aVoid);
                updateBuyIcon();
            }
        }.execute();
    }


    /**
     * A failed reload is logged and reported in a toast; it never propagates to the caller.
     */
    private void reloadCurrentPage(boolean b) {
        try {
            readerView.loadCurPageInfo(b);
        } catch (Exception e) {
            Logger.e(tag, "Exception:", e);
            ToastUtil.show(this, "加载当前页失败！");
        }
    }



    /**
     * After a purchase the reader is reopened at the bought chapter: the buy icon and button
     * follow the book's new state (bought chapters, VIP).
     */
    private void refreshReader(boolean b) {
        updateBuyIcon();
    }



    private void loadPurchaseState(ReadRecord record) {
        Book book = getCurrentBook();
        // The title is trimmed and stripped of line breaks before display. The cleaned value is
        // written back into the book.
        String bookTitle = book.getBookTitle() + "";
        bookTitle = bookTitle.trim().replace("\r", "").replace("\n", "");
        menuTitle.setText(bookTitle);
        book.setBookTitle(bookTitle);
        // Set when a purchase lookup has been started; that lookup is then responsible for running
        // the chapter selection.
        boolean _c = false;
        if (book.getBookType() == Book.BookType.ONLINE) {
            // For online books, the buy button is hidden when batch buying is not offered or the
            // book has free content.
            if (book.notBatchBuy()) {
                setBuyButtonVisible2(false, "book.hasFree()||book.hasDiscount()");
            } else {
                if (book.hasFree()) {
                    setBuyButtonVisible2(false, "book.hasFree()_22");
                } else {
                    setBuyButtonVisible2(true, "ABCD");
                }
            }
            updateBuyIcon();
            _c = true;
            final ChapterSelectRunnable cs = new ChapterSelectRunnable(record, "loadBuyHistoryByBookId()");
            ensureBuyHistory(cs);
        } else if (book.getBookType() == Book.BookType.EPUB && book.getBookScore() > 0) {
            VipInfo _vp = AccountUtils.getVipInfo();
            // A VIP book read by a user with remaining VIP free time skips the purchase check
            // entirely.
            if (book.isVip() && _vp != null && _vp.getVipFreeTime() > 0) {
                setBuyButtonVisible2(false, "vipUser read vipBook");
            } else {
                _c = true;
                final ChapterSelectRunnable cs = new ChapterSelectRunnable(record, "loadBuyHistoryForOld()");
                checkIsBought(book.getBookID(), cs);
            }
        } else {
            if (book.getBookType() != Book.BookType.ONLINE && book.getBookScore() == 0f) {
                setBuyButtonVisible2(false, "book.getBookScore() == 0");
            }
        }

        if (book.isDownloadBook()) {
            commentsButton.setVisibility(View.VISIBLE);
        } else {
            commentsButton.setVisibility(View.GONE);
        }
        // Imported books never show the buy button. This runs last, so it overrides the choices
        // made above.
        if (book.isImportedBook()) {
            setBuyButtonVisible2(false, "book.isImportedBook2()");
        }

        // no purchase lookup was started, so select the chapter right away
        if (_c == false) {
            new ChapterSelectRunnable(record, "other").run();
        }
    }



    @Override
    public boolean onException(Throwable throwable) {
        return handleException(throwable, 0);
    }



    /**
     * Returns true when the error was dealt with here, including a null throwable. It returns
     * false only for an unclassified error outside debug mode. Branch order matters: a locked
     * chapter is checked before the reload, file and purchase cases, and those before the generic
     * network check.
     */
    private boolean handleException(Throwable throwable, final int arg1) {
        if (throwable == null) {
            return true;
        }
        final Book book = getCurrentBook();
        boolean handled = true;
        Logger.e(tag, "procressException:", throwable);
        if (throwable instanceof ChapterLockedException) {
            Bundle bundle = new Bundle();
            bundle.putInt("chapter_index", ((ChapterLockedException) throwable).getChapterIndex());
            postRunOnUi(new UITask(this, bundle) {
                @Override
                public void run() {
                    gotoBuyWholeBook(book);
                    chapterLoadFlag.set(1);
                }
            });
        } else {
            String errorKey = throwable.getClass().getSimpleName();
            throwable.printStackTrace();
            if (throwable instanceof BookReloadException
                    || "NetworkOnMainThreadException".equalsIgnoreCase(errorKey)) {
                // Reopens the book at the record currently shown, so the reader keeps its
                // position.
                openBook(readerView.getCurrentReaderRecord(), false, "procressException(1)");
            } else if (throwable instanceof CodedException
                    && ((CodedException) throwable).getCode() == ErrorCode.CODE_001) {
                openBook(readerView.getCurrentReaderRecord(), false, "procressException(2)");
            } else if (throwable instanceof BookFileNotFoundException && book != null
                    && book.isDownloadBook()
                    && book.getBookType() != Book.BookType.ONLINE) {
                postRunOnUi(new UITask(this) {
                    @Override
                    public void run() {
                        startActivity(BookDetailsActivity.createIntent(SupperApplication.getInstance(),
                                book.getBookID(), book.getBookTitle(), BookReadingActivityNew.class.getSimpleName()));
                        finish();
                    }
                });

            } else if (throwable instanceof ChapterNeedBuyException) {
                ChapterNeedBuyException p = (ChapterNeedBuyException) throwable;
                final Object chapterData = p.getChapterData();
                // Books that must be bought whole go straight to the whole-book purchase instead
                // of a single chapter.
                if (book != null && book.isNeedBuyAll()) {
                    postRunOnUi(new UITask(this, chapterData) {
                        @Override
                        public void run() {
                            gotoBuyWholeBook(book);
                        }
                    });
                } else {
                    postRunOnUi(new UITask(this, chapterData) {
                        @Override
                        public void run() {
                            long all = lastActionTime.get();
                            // Opens the single-chapter buy page only if no action has been
                            // recorded or the last one was more than 5 seconds ago. For example,
                            // an action 3000 ms earlier suppresses it, while one 6000 ms earlier
                            // does not.
                            if (all <= 0 || (System.currentTimeMillis() - all) > 5 * 1000) {
                                Chapter chapter = (Chapter) getData();
                                gotoSingleBuy(getContext(), chapter, arg1, true, BookReadingActivityNew.class.getName());
                            }
                        }
                    });
                }
            } else if (!NetworkUtil.isAvailable(SupperApplication.getInstance())
                    || ((throwable instanceof UnknownHostException
                    || throwable instanceof SocketTimeoutException
                    || throwable instanceof ConnectException
                    || throwable instanceof ConnectTimeoutException
                    || throwable instanceof NetworkException))) {
                if (AppConfig.isDebugModel()) {
                    ToastUtil.show(SupperApplication.getInstance(), "请打开网络");
                }
            } else {
                Logger.e(tag, "Exception:", throwable);
                handled = false;
                if (AppConfig.isDebugModel()) {
                    handled = true;
                    final Throwable f_error = throwable;
                    postRunOnUi(new UITask(this, f_error) {
                        @Override
                        public void run() {
                            // The dialog is skipped once the activity is finishing or destroyed,
                            // because showing it then would need a live window.
                            if (!isFinishing() && !destroyed) {
                                SupperActivity.showMessageDialog(BookReadingActivityNew.this, "error", LogUtils.getStackTrace((Exception) getData()), "ok", null, null);
                            }
                        }
                    });
                }
            }
        }
        return handled;
    }



    /**
     * The synthesizer is destroyed and set to null, so a later check for a live instance fails.
     * The audio-changed flag is cleared as well.
     */
    private void releaseSelection() {
        if (speechSynthesizer != null) {
            speechSynthesizer.destroy();
            speechSynthesizer = null;
        }
        if (readerView != null) {
            readerView.resetSelectView();
        }
        audioChanged.set(false);
    }



    /**
     * When the book must be bought whole and the chapter costs coins, this redirects to the
     * whole-book purchase. A tip-bearing call also resets the reader first. With auto-buy on for
     * the book and a balance that covers the chapter, it is bought without the page.
     */
    public void gotoSingleBuy(Context context, final Chapter chapter, final int arg1, boolean isDisplayTip, String arg3) {
        Book book = getCurrentBook();
        if (book.isNeedBuyAll() && chapter != null
                && chapter.getCoin() > 0) {
            gotoBuyWholeBook(book);
            return;
        }
        if (isDisplayTip) {
            resetReader();
        }
        // 12 is the request code of the buy page, which is already open
        if (sentinelValue == 12) {
            return;
        }
        PageInfo _cloud = readerView.getDisplayPageInfo();
        if (_cloud != null) {
            ReadRecord _tmp = readerView.getHelper().getReadCursor();
            // Decides whether to wait instead of opening the buy page. It never waits when arg1 is
            // 1 or the chapter to buy is the one the reader stands at, chapter 0, page 0 (a next
            // chapter fetched ahead there waits). Otherwise the first call, with no stored page,
            // only records the page and returns. A later call waits while the stored page reports
            // that it is displayed.
            boolean isWait = arg1 == 1 ? false : ((_tmp != null && _tmp.getChapterIndex() == 0 && _tmp
                    .getStartShowableIndex() == 0 && chapter != null
                    && chapter.getId().equals(readerView.getHelper().getChapterId(0))) ? false
                    : (loadTask == null ? true : loadTask.isDisplayed()));
            // The page is stored before the early return so the next call can compare against it.
            loadTask = _cloud;
            if (isWait) {
                return;
            }

        } else {
            Logger.e(tag, "pi is null");
        }
        if (chapter != null && OnlineBookOpenTask.canAutoBuy(book, PayInfo.getInstance(book, chapter.getCoin()).getNeedPayCoin())) {
            autoBuyChapter(context, chapter, arg3);
            return;
        }
        openBuyPage(context, chapter, arg3);
    }

    /**
     * 自动购买下一章：不开购买页，用余额买下这一章（同购买页的 OnlineBuyTask），买到后从这一章开头打开；
     * 服务器说余额不足时打开购买页。买的时候 sentinelValue 为 12，不再开购买页或再买
     */
    private void autoBuyChapter(final Context context, final Chapter chapter, final String from) {
        sentinelValue = 12;
        loadTask = null;
        new OnlineBuyTask(this, getCurrentBook(), chapter.getId()) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                resetStatus();
                addBuyHistory(getChapterId());
                ReadRecord record = new ReadRecord();
                record.setBookId(getCurrentBook().getBookID());
                record.setChapterIndex(getChapterIndex());
                openBook(record, false, "autoBuyChapter()");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                resetStatus();
                if (e instanceof FatalException) {
                    openBuyPage(context, chapter, from);
                } else {
                    super.onException(e);
                }
            }
        }.execute();
    }

    private void openBuyPage(Context context, Chapter chapter, String arg3) {
        Book book = getCurrentBook();
        // The free-read tip state is refreshed for this book before the buy page opens.
        freeReadTipShown = AnalyticsUtil.isFreeReadTipShown(book.getBookID());
        Intent intent;
        if (AccountUtils.isPurchasePageEnabled()) {
            if (AppUtils.isSingleBuyOnly()) {
                intent = SignleBuyActivity.createIntent(context, book, chapter);
            } else {
                // While a purchase for this book is in progress, the simpler single-buy page is
                // used instead of the purchase page.
                if (BuyStateTask.isBuying(getCurrentBook().getBookID())) {
                    intent = SignleBuyActivity.createIntent(context, book, chapter);
                } else {
                    intent = SignlePurchaseActivity.createIntent(context, book, chapter);
                }
            }
        } else {
            intent = SignleBuyActivity.createIntent(context, book, chapter);
        }
        intent.putExtra("from_class", arg3);
        SupperActivity.putParentPage(getCurrentPage(), intent);
        // Request code 12 must match the guard above. Setting sentinelValue to 12 right after the
        // launch blocks repeated launches until resetStatus runs.
        startActivityForResult(intent, 12);
        // The stored page is cleared so the next buy attempt starts the wait check from scratch.
        loadTask = null;
        sentinelValue = 12;
        speakBuyTips("gotoSignleBuyActivity()");
    }


    /**
     * Returns how many chapters were queued for download or submitted for purchase, or 0 when
     * nothing was done. The count is returned before the asynchronous purchase finishes, so it
     * does not mean the purchase succeeded.
     */
    @Override
    protected int purchaseBatch(int count) {
        Book book = getCurrentBook();
        PageBuilder helper = readerView.getHelper();
        int chapterSize = helper.getChapterCount();
        if (chapterSize == 0) {
            ToastUtil.show(this, "helper.getChapterSize() is 0");
            return 0;
        }
        if (count == 0) {
            ToastUtil.show(this, "请选择章节");
            return 0;
        }
        if (!NetworkUtil.isAvailable(this)) {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
            return 0;
        }
        ensureBookReady(book);
        List<Chapter> batchChapters = new ArrayList<Chapter>();
        List<Chapter> freeChapters = new ArrayList<Chapter>();
        int totalNeedCoin = 0;
        int curPageIndex = 0;
        try {
            // If the current position cannot be read, collection starts from chapter 0.
            curPageIndex = readerView.getCurPageInfo().getReadRecord().getChapterIndex();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // collect chapters from the current one on: free or already bought ones, and up to count paid ones
        for (int i = curPageIndex; i < chapterSize; i++) {
            int index = i;
            ChapterInfo info = (ChapterInfo) helper.getChapters().get(index);
            Chapter chapter = info.getChapter();
            if (chapter.getCoin() <= 0) {
                freeChapters.add(chapter);
                continue;
            }
            boolean isInBuyHistory = isInBuyHistory(chapter.getId());
            if (isInBuyHistory) {
                freeChapters.add(chapter);
                continue;
            }
            batchChapters.add(chapter);
            totalNeedCoin = totalNeedCoin + chapter.getCoin();

            // Only paid, unbought chapters count toward the limit. Example: count=2 and, from the
            // current chapter on, coins 0, 10, 20 (already bought), 30. Free gets the 0 and 20
            // chapters, batch gets 10 and 30, and totalNeedCoin=40. The loop then stops.
            if (batchChapters.size() >= count)
                break;
        }
        // When the book score is exactly 0, nothing is bought. Only the free or owned chapters
        // collected above are queued for download, and their number is returned.
        if (getBook().getBookScore() == 0.0f) {
            if (freeChapters.size() > 0) {
                int c = freeChapters.size();
                User user = AccountUtils.getUser();
                String userId = user != null ? user.getUserID() : "";
                for (Chapter chapter : freeChapters) {
                    DownloadTask.addToDownload(this, null, chapter, userId, getBook());
                }
                ToastUtil.show(this, "已加入到下载列表!");
                refreshPriceInfo();
                return c;
            }
            return freeChapters.size();
        }
        int c = batchChapters.size();
        // totalNeedCoin2 is the price actually charged and checked against the balance.
        // totalNeedCoin stays the plain sum of chapter coins.
        int totalNeedCoin2 = calculateNeedGold(batchChapters, totalNeedCoin, getBook());
        if (c > 0) {
            int goldNum = 0;
            int couponNum = 0;
            User user = AccountUtils.getUser();
            if (user != null) {
                goldNum = (int) user.getAndroidGoldNum();
                couponNum = user.getCoupon();
            }
            VipInfo vipInfo = AccountUtils.getVipInfo();
            // A VIP book with remaining VIP free time skips the balance check.
            boolean vipOk = getBook().isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0;
            // Gold and coupons are added together for the check. Example: 30 gold + 15 coupons =
            // 45 covers a price of 40, but 30 + 5 = 35 does not.
            if (!vipOk && ((goldNum + couponNum) < totalNeedCoin2)) {
                setNeedGold(totalNeedCoin2, 2);
                showBatchRecharge(batchChapters, totalNeedCoin, getBook());
                return 0;
            }
            // Network is checked again right before the request, since the dialog path above may
            // have taken time.
            if (!NetworkUtil.isAvailable(BookReadingActivityNew.this)) {
                showNetWorkDialog("提示", "网络已断开,请设置网络");
                return 0;
            }
            new BatchBuyTask(this, book, batchChapters, totalNeedCoin2) {

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    showProgressDialog("处理中...");
                }

                @Override
                protected void onSuccess(Boolean result) throws Exception {
                    super.onSuccess(result);
                    // Downloads are queued and the UI refreshed only when the server reports
                    // success. A false result leaves everything unchanged.
                    if (result) {
                        recordBatchPurchase(getBook(), getChapters());
                        UploadManager.addToDB(buildEvent(ActionType.purchase, null, "金币消耗").addParamForAction("gold", getCount()));
                        AppUtils.trackEvent("Read_Batch_Purchase", "" + getCount());
                        User user = AccountUtils.getUser();
                        String downloadAuthorId = "";
                        if (user != null) {
                            downloadAuthorId = user.getUserID();
                        }
                        for (Chapter chapter : getChapters()) {
                            DownloadTask.addToDownload(BaseApplication.getDefaultMessageSender(), null, chapter, downloadAuthorId, getBook());
                        }
                        String toastMessage = "购买成功!";
                        if (isDownloadOnly()) {
                            toastMessage = "下载成功";
                        }
                        ToastUtil.show(SupperApplication.getAppContext(), toastMessage);
                        updateBuyState(false);
                        refreshPageAfterBuy();
                        refreshPriceInfo();
                        resetBuyUi();
                        refreshBuyStatus(downloadAuthorId);
                    }
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // A FatalException leads to the login prompt instead of the default error
                    // handling.
                    if (e instanceof FatalException) {
                        handleFatalError(new String[0]);
                    } else {
                        super.onException(e);
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    // The progress dialog opened in onPreExecute is always closed, whether the
                    // task succeeded or failed.
                    super.onFinally();
                    closeProgressDialog();
                }
            }.execute();
            return c;
        } else {
            ToastUtil.show(this, "无需购买或已经购买");
            return 0;
        }
    }

    /**
     * Finishes only when no exit is already pending, the buy history is empty, no panel is showing
     * and the overlay is not visible.
     */
    @Override
    protected void finishIfIdle() {
        if (exitPending.get()) {
            return;
        }
        if (this.getBuyHistory().size() <= 0 && !super.isPanelShowing() && overlayView.getVisibility() != View.VISIBLE) {
            finish();
        }
    }

    @Override
    protected void buyBook(final int buyType) {
        Book book = getCurrentBook();
        if (book == null)
            return;
        new BookBuyTask(this, book, buyType) {
            @Override
            protected void onSuccess(Boolean o) throws Exception {
                onPurchased(o);
            }

            protected void onPurchased(Boolean o) throws Exception {
                // A false result only toasts. The bought state and reader are left untouched.
                if (!o) {
                    ToastUtil.show(getContext(), "购买失败");
                } else {
                    String userID = getBook().getUserID();
                    BookDetailsActivity.onBookBought(getApplicationContext(), userID, getBookId(),
                            getBookDetail().getBookScore(), getFrom());
                    ReadRecord readRecord = null;
                    if (readerView != null) {
                        readRecord = readerView.getCurrentReaderRecord();
                    }
                    // With no reader position available, the book reopens at the initial progress.
                    if (readRecord == null) {
                        readRecord = createInitialProgress();
                    }
                    markBought(userID);
                    openBook(readRecord, false, "processBuyBookForOld()");
                    setBuyButtonVisible2(false, "procressBuyBookForOld()");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A cancelled account operation is dropped without any message.
                if (!(e instanceof OperationCanceledException)) {
                    if (e instanceof FatalException) {
                        handleFatalError(new String[0]);
                    } else {
                        super.onException(e);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void updateBuyInfo(Book book) {
        speakBuyTips("updateBuyInfo()");
        // The book is applied before the superclass handles the buy info.
        applyBook(book);
        super.updateBuyInfo(book);
    }

    /**
     * 书的购买信息（书价、付费方式、折扣）换成服务器刚给的
     */
    private void applyBook(Book book) {
        Book current = getCurrentBook();
        if (book == null || current == null || book == current) {
            return;
        }
        current.setBookScore(book.getBookScore());
        current.setPayWay(book.getPayWay());
        current.setDiscount(book.getDiscount());
        current.setPreferentialChapterPrice(book.getPreferentialChapterPrice());
        current.setFreeChaperNum(book.getFreeChaperNum());
    }

    @Override
    protected void onBookReady() {
        super.onBookReady();
        Book book = getCurrentBook();
        if (book != null) {
            // The shelf is notified only when a current book exists. The status is set to exists
            // either way.
            BookShelfFragment.setCurrentBookId(book.getBookID());
        }
        setBookStatus(BookStatus.exists);
    }

    @Override
    protected int executeEvent(String eventName) {
        try {
            // A failure while refreshing is only logged, so the task below still runs.
            updateBackground();
            reloadPage(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        User user = AccountUtils.getUser();

        if (user != null) {
            RecDialogTask t = new RecDialogTask(this, user.getUserID(), tag) {

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    setLoadingVisible(true, "executeEvent->SyncUserGoldNumTask");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    setLoadingVisible(false, "executeEvent->SyncUserGoldNumTask");
                    Book book = getCurrentBook();
                    // Once the task finishes, any pending purchase resumes based on payPosition:
                    // the whole book is reloaded at the current record, or the batch is bought
                    // again.
                    if (payPosition == PayPosition.zenben_buy) {
                        openBook(readerView.getCurrentReaderRecord(), false, "executeEvent(String)");
                    } else if (payPosition == PayPosition.batch_buy) {
                        purchaseBatch(batchIndex);
                    }
                }
            };
            t.prepare().execute();

        }
        // Always returns 1.
        return 1;
    }


    @Override
    protected void batchDownload(String bookId, int amount, final int payType) {
        Book book = getCurrentBook();
        if (book == null) {
            return;
        }

        // With no chapters there is nothing to buy, so the method toasts and returns without
        // starting a task.
        if (chapterList == null || chapterList.size() == 0) {
            ToastUtil.show(this, "章节列表为空");
            return;
        }

        List<String> chapterIdList = new ArrayList<>();

        if (chapterList != null && chapterList.size() > 0) {
            for (ChapterInfo chapterInfo : chapterList) {
                // Chapters with a null id are skipped, so the id list can be shorter than
                // chapterList.
                if (chapterInfo.getChapterId() != null) {
                    chapterIdList.add(chapterInfo.getChapterId());
                }
            }
        }
        BatchBuyTask batchBuyTask = new BatchBuyTask(this, book, chapterIdList, amount) {
            @Override
            protected void onSuccess(Boolean o) throws Exception {
                onPurchased(o);
            }

            @Override
            public Boolean run(Account account) throws Exception {
                return buy(account);
            }

            @Override
            protected void onPreExecute() throws Exception {
                // The buy button stays disabled while the task runs. onFinally enables it again
                // after success or failure.
                buyButton.setEnabled(false);
            }

            @Override
            public Boolean buy(Account currentAccount) throws Exception {

                // Reads the locally cached list of bought chapters first. The server is asked only
                // when the cache is null or empty. A server failure is printed and swallowed, so
                // the purchase still goes on to super.buy.
                List<String> buyList = OnlineBookOpenTask.getBuyedList(getBookId());
                if (buyList == null || buyList.size() == 0) {
                    BookService bookService = new BookService();
                    try {
                        buyList = bookService.getBuyedBooks(getBookId(), currentAccount.name, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only a non-empty server result is written back to the cache.
                    if (buyList != null && buyList.size() > 0) {
                        OnlineBookOpenTask.addAndSaveBuyedList(buyList, getBookId());
                    }
                }

                if (buyList != null && buyList.size() > 0) {
                    getChapter(0);
                }

                return super.buy(currentAccount);
            }

            protected void onPurchased(Boolean o) throws Exception {
                super.onSuccess(o);

                User user = AccountUtils.getUser();
                // Stays an empty string when no user is logged in. Downloads and the bought marker
                // then use "".
                String userID = "";
                if (user != null) {
                    userID = user.getUserID();
                }

                // Queues a download for every chapter this task returned.
                for (Chapter chapter : getChapters()) {
                    DownloadTask.addToDownload(BaseApplication.getDefaultMessageSender(), null, chapter, userID, getSource());
                }


                Map<String, String> bfdDefaultMap = BfdParams.getBfdDefaultParamMap();
                bfdDefaultMap.put("pay_gold_num", getGoldNum() + "");
                bfdDefaultMap.put("book_id", getBookId());

                if (book != null) {
                    bfdDefaultMap.put("book_title", book.getBookTitle());
                }

                StatUtil.recordEvent(SupperApplication.getInstance(), "书籍购买", "BFD_BOOK_BUY_INFO", bfdDefaultMap);

                setProgressLoading(false);

                // A payType of -1, or a book that must be bought whole, reopens the book at the
                // current position. The position comes from the view first and the helper second.
                // If reading it throws, the book opens with a null record.
                if (payType == -1 || (book != null && book.isNeedBuyAll())) {
                    ReadRecord readRecord = null;
                    try {
                        readRecord = readerView.getCurrentReaderRecord();
                        if (readRecord == null && readerView.getHelper() != null) {
                            readRecord = readerView.getHelper().getReadCursor();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    openBook(readRecord, false, "BatchDownloadTask.onSuccess()");
                } else if (payType == 1) {

                } else if (payType == 0) {

                }
                markBought(userID);
                ToastUtil.show(SupperApplication.getInstance(), "购买成功!");
                setBuyButtonVisible2(false, "BatchDownloadAllTask()");
                refreshBuyState();
                refreshChapterView();

                // book is non-null here, because the method returned earlier when it was null.
                if (book.isNeedBuyAll() && !exitPending.get()) {
                    openBook(null, false, "processBuyBookForOnLine(100)");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A FatalException goes to handleFatalError. Other errors show the full stack
                // trace only when AppConfig allows it; otherwise the base handling applies.
                if (e instanceof FatalException) {
                    handleFatalError(new String[0]);
                } else {
                    if (AppConfig.isShowErrMsg()) {
                        showErrorDialog(LogUtils.getStackTrace(e));
                    } else {
                        super.onException(e);
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                buyButton.setEnabled(true);
            }
        };
        batchBuyTask.setBookId(bookId);
        batchBuyTask.execute();
    }

    /**
     * 批量购买前：购买面板用的章节表取自当前的书
     */
    private void ensureBookReady(Book book) {
        if (book != null && readerView.getHelper() != null) {
            setChapterList(readerView.getHelper().getChapters());
        }
    }

    /**
     * 记一条购买记录（上传）：书、来源与这几章的金币
     */
    private void recordBatchPurchase(Book book, List<Chapter> chapters) {
        if (book == null) {
            return;
        }
        int gold = 0;
        for (Chapter chapter : chapters) {
            gold += chapter.getCoin();
        }
        PurchaseRecord record = PurchaseRecord.createByBuy3(book.getBookID(), book.getFromSource(), book.getFromMap());
        record.setGold(gold);
        UploadManager.submit(record);
    }

    /**
     * @param buying 这本书正在购买
     */
    private void updateBuyState(boolean buying) {
        Book book = getCurrentBook();
        if (book != null) {
            BuyStateTask.setBuying(book.getBookID(), buying);
        }
    }

    /**
     * 买后：当前页是还不能读的（要买的）章节时，从当前位置重新打开
     */
    private void refreshPageAfterBuy() {
        PageInfo pi = readerView.getCurPageInfo();
        if (pi == null || pi.getItems() == null || pi.getItems().size() <= 0) {
            openBook(readerView.getCurrentReaderRecord(), false, "refreshPageAfterBuy()");
        }
    }

    /**
     * 买后刷新购买按钮的图标
     *
     * @param userId 买的用户
     */
    private void refreshBuyStatus(String userId) {
        updateBuyIcon();
    }

    /**
     * @param loading false 时收起加载中
     */
    private void setProgressLoading(boolean loading) {
        setLoadingVisible(loading, "setProgressLoading()");
    }



    /**
     * The turn count is reported as the "number" parameter of every page event.
     */
    private void incrementTurnCount() {
        lastTickTime.incrementAndGet();
        Logger.e("BookReadingActivityNew", "setTurnCount(),at_total_turn_count=" + lastTickTime.get());
    }



    private void resetTurnCount() {
        lastTickTime.set(0);
        Logger.e("BookReadingActivityNew", "resetTunCount(),at_total_turn_count=0");
    }



    @Override
    public Map<String, Object> getPageParamMap() {
        return buildPageParams();
    }



    /**
     * Non-null data is serialized to JSON with Gson. Null data leaves the action params unset.
     */
    public StatRecord buildEvent(ActionType action, Object data, String target) {
        StatRecord baseRecord = StatRecord.getNewInstance();
        baseRecord.setPage(AppPage.yu_du.name());
        baseRecord.setParentPage(getParentPage());
        baseRecord.addParamForPage(buildPageParams());
        baseRecord.setAction(action.name());
        if (data != null) {
            baseRecord.setActionParams(GsonUtil.getGson().toJson(data));
        }
        baseRecord.setTarget(target);
        return baseRecord;
    }



    /**
     * Imported books use their title as book_id and are tagged with import=1. Entries from the
     * book's source map are copied next. page_name and number are put last, so they override
     * source keys with the same names.
     */
    private Map<String, Object> buildPageParams() {
        Map<String, Object> params = new HashMap<>();
        Book book = getCurrentBook();
        if (book != null) {
            String bookID = book.getBookID();
            if (book.isImportedBook()) {
                bookID = book.getBookTitle();
                params.put("import", "1");
            }
            params.put("book_id", bookID);
            params.put("book_source", book.getFromSource());
            Map sourceExt = book.getFromMap();
            if (sourceExt != null) {
                for (String key : (Set<String>) sourceExt.keySet()) {
                    params.put(key, sourceExt.get(key));
                }
            }
        }
        params.put("page_name", "阅读页");
        params.put("number", lastTickTime.get());
        return params;
    }



    /**
     * loadType 3 reuses the id already on this activity; other types read "book_id" from the
     * intent. If that id is empty, the passed book's id is used, and with no id at all nothing
     * loads.
     */
    private void loadBook(Book b, int loadType) {
        String bookId = null;
        if (loadType == 3) {
            bookId = this.bookId;
        } else {
            bookId = getIntent().getStringExtra("book_id");
        }

        if (StringUtil.isEmpty(bookId) && b != null && StringUtil.isNotEmpty(b.getBookID())) {
            bookId = b.getBookID();
        }

        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        // The open task starts before the same-book check below, so it runs even when type 2
        // returns early.
        this.prepareBook(bookId);
        // Type 2 switches books: if the requested book is already current it stops here, otherwise
        // reader state and buy history are reset before the new book is set.
        if (loadType == 2) {
            Book nb = getCurrentBook();
            if (nb != null && bookId.equalsIgnoreCase(nb.getBookID())) {
                return;
            }

            this.resetBookStatus();
            clearBuyHistory();

            if (this.readerView != null) {
                this.readerView.changeToNewBook();
            }

            if (b != null) {
                this.setCurrentBook(b, "checkBookIsValid()");
            }

        }
        final int finalLoadType = loadType;
        final String finalBookId = bookId;
        new LoadBookByIdTask(this, bookId, b) {

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }

            @Override
            protected void onSuccess(Book d) throws Exception {
                super.onSuccess(d);
                if (d != null) {
                    setCurrentBook(d, "LoadBookByIdTask()");
                }
            }

            // Runs on success and on failure alike; with no current book afterwards, the activity
            // closes.
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Shelf marking happens only for type 1 opens whose intent asked for it.
                if (finalLoadType == 1 && needAddToBookShelf()) {
                    markAddedToShelf(false);
                    AccountUtils.recordBookAddedToShelf(this.getBookId());
                }
                closeProgressDialog();
                if (getCurrentBook() != null) {
                    updateShelfState();
                    if (getIntent().getBooleanExtra("isFattenedBook", false)) {
                        new RemoveFattenedTask(getContext(), finalBookId).execute();
                    }
                } else {
                    finish();
                }
            }

        }.execute();
    }



    /**
     * Defaults to false when the intent lacks the extra.
     */
    private boolean needAddToBookShelf() {
        return this.getIntent().getBooleanExtra("_need_add_to_book_shelf_", false);
    }



    /**
     * Anonymous subclass with no overrides; the task's own behaviour is used as is.
     */
    private void prepareBook(String bookId) {
        new BookOpenTask(this, bookId) {
        }.execute();
    }



    /**
     * Every branch ends with loadPurchaseState, either directly or in a task's onFinally,
     * including through updateChapterList.
     */
    private void updateShelfState() {
        Book book = getCurrentBook();
        if (book != null) {
            BookActionRecorder.record(book.getBookID(), BookAction.Read, book.getRequestId());
            UploadManager.addToDB(buildEvent(ActionType.view, null, AppPage.page_self.name())
                    .addPageHistoryMap(SupperActivity.getPageHistory(getIntent())));
            // Imported books skip the update checks.
            if (book.isImportedBook()) {
                loadPurchaseState(null);
            } else {
                final boolean isChapterUpdated = BookShelfFragment.hasChapterUpdate(book);
                boolean isBookUpdated = BookShelfFragment.hasBookUpdate(book);
                if (isChapterUpdated || isBookUpdated) {
                    // With both updates pending, the chapter list is refreshed only after the book
                    // info task finishes, so the two do not run at once. The current book is read
                    // again at that point.
                    if (isChapterUpdated && isBookUpdated) {
                        new BookInfoUpdateTask(this, book.getBookID()) {
                            @Override
                            protected void onFinally() throws RuntimeException {
                                super.onFinally();
                                long stime = BookShelfFragment.getChapterUpdateDate(getCurrentBook().getBookID());
                                updateChapterList(stime);
                            }
                        }.execute();
                    } else {
                        if (isChapterUpdated) {
                            updateChapterList(BookShelfFragment.getChapterUpdateDate(book.getBookID()));
                        }
                        if (isBookUpdated) {
                            new BookInfoUpdateTask(this, book.getBookID()) {
                                @Override
                                protected void onFinally() throws RuntimeException {
                                    super.onFinally();
                                    loadPurchaseState(null);
                                    BookShelfFragment.sendRefreshEvent();
                                }
                            }.execute();
                        }
                    }
                } else {
                    loadPurchaseState(null);
                }


            }
        }
    }



    /**
     * Speaks only when audioChanged is set and a synthesizer exists; when the speech completes,
     * the selection is released.
     */
    private void speakBuyTips(String from) {
        Logger.e(tag, "readCurChapterNeedBuyTips(),from=" + from + ",ab.get()=" + this.audioChanged.get() + ",ttsHelper is null = " + (this.speechSynthesizer != null));
        if (this.audioChanged.get() && this.speechSynthesizer != null) {
            this.speechSynthesizer.speak("本章需要购买");
            this.speechSynthesizer.setSynthesizerListener(new SynthesizerListener() {
                @Override
                public void onSpeakBegin() {

                }

                @Override
                public void onBufferProgress(int i, int i1, int i2, String s) {

                }

                @Override
                public void onSpeakPaused() {

                }

                @Override
                public void onSpeakResumed() {

                }

                @Override
                public void onSpeakProgress(int i, int i1, int i2) {

                }

                @Override
                public void onCompleted(SpeechError speechError) {
                    releaseSelection();

                }

                @Override
                public void onEvent(int i, int i1, int i2, Bundle bundle) {

                }
            });
        }
    }



    /**
     * Purchase state and the shelf reload run in onFinally, so they happen even if the chapter
     * update fails.
     */
    private void updateChapterList(long lastTime) {
        Book book = getCurrentBook();
        new ChapterListUpdateTask(this, book, lastTime) {

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                setLoadingVisible(true, "startUpdateChapterList");
            }

            @Override
            protected void onSuccess(List<Chapter> d) throws Exception {
                super.onSuccess(d);
                Logger.e(tag, "章节更新成功！");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                loadPurchaseState(null);
                BookShelfFragment.sendRefreshEvent();
            }
        }.execute();
    }



    /**
     * Re-sends the idle timeout message (-2), delayed by at most two minutes.
     */
    private void scheduleIdleMessage() {
        removeMessage(-2);
        // onResume never sets the delay below 2 minutes, so this cap makes it 120000 ms after a
        // resume; for example, a 5-minute setting gives 300000, capped to 120000.
        sendEmptyMessageDelayed(-2, Math.min(autoHideDelayMs, 120 * 1000));
    }



    @Override
    protected void onResume() {
        super.onResume();
        changeBannerView();
        changeTtBannerView("onResume()");
        loadAdvertConfig(2);
        updateBuyIcon();
        if (this.yuyinMenuRoot != null
                && this.yuyinMenuRoot.getVisibility() == View.VISIBLE) {
            try {
                this.loadSpeakers();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clears any idle message queued before the pause; it is sent again further down once the
        // delay is known.
        this.removeMessage(-2);
        this.readerView.onResume();
        this.screenOn.set(true);
        // Resets the page-turn counter for each foreground session.
        pageTurnCount2 = 0;

        // The status bar height is measured once and kept while it is positive.
        if (statusBarHeight <= 0) {
            statusBarHeight = DensityUtil.getStatusBarHeight(this);
        }
        this.sendEmptyMessage(SettingService.eventCodeV);

        // bookLoader is the record copied in onPause. If the pending page belongs to a different
        // book, the position is restored from its note, then the page is reloaded and read aloud.
        // The same happens when speech has turned past that page while the screen was off.
        if (this.activeTask != null
                && this.bookLoader != null
                && this.readerView != null
                && this.readerView.getHelper() != null) {
            String oldBookId = this.bookLoader.getBookId();
            ReadRecord rr = this.activeTask.getReadRecord();
            if (rr != null && (!rr.getBookId().equals(oldBookId) || rr.getChapterIndex() != bookLoader.getChapterIndex() || rr.getStartShowableIndex() != bookLoader.getStartShowableIndex() || rr.getStartIndexOfShowable() != bookLoader.getStartIndexOfShowable())) {
                Note noteInfo = this.activeTask.getNote();

                if (noteInfo != null) {
                    readerView.getHelper().restorePosition(noteInfo);
                }
                this.readerView.loadCurPageInfoByFirst();
                this.loadCurrentPage();
                this.speakCurrentPage();
            }
            // Cleared whether or not a restore happened, so it is used only once.
            this.activeTask = null;
        }
        // The screen-off time is clamped to 2..10 minutes: 15 gives 600000 ms, 0 or 1 gives 120000
        // ms. Without a style the default is 120000 ms.
        long ns = 0;
        if (currentStyle != null) {
            int minute = currentStyle.getScreenOffMinutes();
            int max = 10;
            if (minute > max) {
                minute = max;
            }
            if (minute < 2) {
                minute = 2;
            }
            ns = minute * 60 * 1000;
        }

        this.autoHideDelayMs = ns == 0L ? 120 * 1000 : ns;
        try {
            this.scheduleIdleMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // User sync runs only when logged in, and is skipped for imported books.
        User user = AccountUtils.getUser();
        if (user != null) {
            Book book = getCurrentBook();
            if (book == null || !book.isImportedBook()) {
                String userId = user.getUserID();
                syncUser(userId);
            }
        }

        if (bottomMenuRoot.getVisibility() == View.VISIBLE) {
            refreshBottomMenu();
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        this.resetTurnCount();
        this.readerView.onPause();
        this.screenOn.set(false);

        if (this.readerView.getHelper() != null) {
            PageInfo pi = this.readerView.getCurPageInfo();
            if (pi != null && pi.getReadRecord() != null) {
                // A copy, so later page changes do not alter the snapshot that onResume compares
                // against.
                this.bookLoader = pi.getReadRecord().copy();
            }
        }

        // Both saves run on every pause, so progress and style survive if the process is killed.
        this.saveReadRecord(true);
        this.saveReadStyle(true);
    }



    /**
     * Saves the current reading record and reports the book's shelf index.
     */
    private void saveReadRecord(boolean ofen) {
        if (this.readerView.getHelper() != null) {
            try {
                Book book = getCurrentBook();
                if (this.readerView.getCurrentReaderRecord() != null) {
                    ReadRecord rr = this.readerView.getCurrentReaderRecord();
                    ReadRecordAllListLoadTask.updateRecord(book.getBookID(), rr);
                    bookRepository.saveReadRecord(rr);

                    // -1 when the intent carries no "book_index".
                    int bookIndex = this.getIntent().getIntExtra("book_index", -1);
                    BookShelfFragment.sendBookIndexEvent(book.getBookID(), bookIndex, this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * true saves through the repository on this thread; false posts the save through
     * SettingService.
     */
    private void saveReadStyle(boolean sys) {
        if (currentStyle != null) {
            if (sys) {
                try {
                    progressRepository.saveReadStyle(currentStyle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                SettingService.postReadStyleSave(currentStyle, this);
            }
        }
    }



    /**
     * Night mode uses a fixed overlay. Otherwise a positive theme background resource wins over
     * the theme colour, and nothing changes while no style is set.
     */
    private void updateBackground() {
        try {
            boolean isNightMode = this.isNightMode();
            if (isNightMode) {
                // translucent dark grey overlay in night mode
                progressLoading.setBackgroundColor(0x800F0F0F);
            } else {
                try {
                    if (currentStyle != null) {
                        ReadTheme d = ReadStyleConverter.toTheme(getGlobalCallback().getThemeKey());
                        if (d.getBgRes() > 0) {
                            progressLoading.setBackgroundResource(d.getBgRes());
                        } else {
                            progressLoading.setBackgroundColor(d.getBgColor());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onDestroy() {
        uploadBannerViewStats(-1);
        closeBanner();
        try {
            // The ad handles come from MainActivity and are destroyed here, each only when
            // present.
            AdHandle chapterEndAd = MainActivity.getCardAdHandle();
            if (chapterEndAd != null) {
                chapterEndAd.destroy();
            }
            AdHandle chapterContentAd = MainActivity.getMiddleCardAdHandle();
            if (chapterContentAd != null) {
                chapterContentAd.destroy();
            }
            AdHandle interstitialAd = MainActivity.getPageAdHandle();
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.saveReadTime(1);
        if (shareBitmap2 != null && !shareBitmap2.isRecycled()) {
            shareBitmap2.recycle();
        }
        if (selfBannerBitmap != null) {
            try {
                // The image view is cleared before its bitmap is recycled, so it never draws a
                // recycled bitmap.
                selfBannerImageView.setImageBitmap(null);
                selfBannerBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            selfBannerBitmap = null;
        }
        if (bgImage != null) {
            bgImage.setImageDrawable(null);
        }
        if (shareBitmap != null && !shareBitmap.isRecycled()) {
            shareBitmap.recycle();
        }
        ThemeManager.getInstance().unregister(getGlobalView());
        clearListeners();
        try {
            PageBuilder.clearNotes();
            // The battery receiver is unregistered only when it was created.
            if (this.batteryReceiver != null) {
                this.unregisterReceiver(this.batteryReceiver);
            }
            if (searchAdapter != null) {
                searchAdapter.destory();
                searchAdapter = null;
            }
            menuHelper.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
        ReaderTaskManager.release();

        clearBuyHistory();
        if (this.readerView != null) {
            readerView.destory();
        }
        try {
            if (loadTask != null && loadTask.getBitmap() != null && !loadTask.getBitmap().isRecycled()) {
                loadTask.getBitmap().recycle();
                loadTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The guide screen starts after the activity is torn down, only for ACTION_OPEN_IN intents
        // while the application flag is false.
        super.onDestroy();
        if ("ACTION_OPEN_IN".equalsIgnoreCase(getIntent().getAction()) && !SupperApplication.getFlag()) {
            startActivity(GuideActivity.createIntent(getApplicationContext()));
        }

        if (chapterList2 != null) {
            chapterList2.clear();
        }

        // Clears the shared static style, so the next reader instance does not start with this
        // one's style.
        currentStyle = null;
        this.resetTimer(true);
        if (topPanel != null) {
            // The top panel's last alpha is kept for the next session.
            AccountUtils.saveTopPanelAlpha(topPanel.getAlpha());
        }
    }


    private void openChapterByIndex(int chapterIndex) {
        if (chapterIndex < 0) {
            return;
        }
        Book book = getCurrentBook();
        ReadRecord record = new ReadRecord();
        record.setBookId(book.getBookID());
        record.setChapterIndex(chapterIndex);
        record.setStartShowableIndex(0);
        record.setStartIndexOfShowable(0);
        // The record is built first, but nothing opens for an empty chapter list or an index at or
        // beyond its size.
        if (chapterList == null || chapterList.size() == 0 || chapterIndex >= chapterList.size()) {
            return;
        }
        // Local books, books with free access and users with global free access open directly. A
        // VIP book with remaining VIP free time also opens without a purchase check.
        if (book.getBookType() == Book.BookType.ONLINE) {
            if (book.hasFree() == false && User.hasGlobalFree() == false) {
                if(book.isVip()){
                    VipInfo v = AccountUtils.getVipInfo();
                    if(v != null && v.getVipFreeTime() > 0){
                        openBook(record, false, "procressChangeChapterIndex(2)");
                        return;

                    }
                }
                boolean isBuy = false;
                int coin = 0;
                Chapter chapter = null;

                if (chapterList == null && readerView.getHelper() != null) {
                    chapterList = readerView.getHelper().getChapters();
                }
                if (chapterList != null && chapterList.size() > 0 && chapterIndex < chapterList.size()) {

                    chapter = chapterList.get(chapterIndex).getChapter();
                    if (chapter != null && chapter.getCoin() > 0) {
                        // A chapter that is already cached opens without a purchase, even if it
                        // has a price.
                        if (isChapterCached(chapter)) {
                            isBuy = false;
                        } else {
                            coin = chapter.getCoin();
                            int buyType = OnlineBookOpenTask.canAutoDownload(
                                    chapter, book, PayInfo.getInstance(
                                    book, coin).getNeedPayCoin());
                            // Any status other than STATUS_OK from the auto-download check sends
                            // the user to the single-chapter purchase screen instead of opening.
                            if (buyType != OnlineBookOpenTask.STATUS_OK) {
                                isBuy = true;
                            }
                        }
                    }
                }
                if (isBuy) {
                    gotoSingleBuy(this, chapter, 1, true,
                            BookReadingActivityNew.class.getName());
                } else {
                    openBook(record, false, "procressChangeChapterIndex(3)");
                }
            } else {
                openBook(record, false, "procressChangeChapterIndex(1)");
            }
        } else {
            openBook(record, false, "procressChangeChapterIndex(4)");
        }
    }



    /**
     * Guard against overlapping opens. The flag is set before the task starts and cleared only in
     * onFinally, so a second request made while a book is still opening is dropped, not queued.
     */
    private void openBook(final ReadRecord record, final boolean isOpenPreChapter, final String from) {
        if (bookOpening) {
            return;
        }
        final Book book = getCurrentBook();

        bookOpening = true;

        markBookOpening(book);

        BookOpenInitTask task = new BookOpenInitTask(this, book, currentStyle, record,
                isOpenPreChapter) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                applyResult((PageBuilder) t);
            }

            @Override
            protected void onPreExecute() throws Exception {
                setLoadingVisible(true,"startBookOpenInitTask_"+from);
            }

            protected void applyResult(PageBuilder result) throws Exception {
                if (isInitOpen()) {
                    Book book = getBook();
                    // The current book is replaced before applyPageBuilder runs, because
                    // applyPageBuilder reads getCurrentBook() to set cachedBookId.
                    setCurrentBook(book, "BookOpenInitTask()");
                    RewardRanking r = getRewardRanking();
                    if (r != null) {
                        awardUserTotal = r.getAwardUserTotal();
                    }
                }
                ReadRecord r = getReadRecord();
                // A record that starts at showable index 0 and offset 0 is the start of a chapter,
                // so both progress bars reset to 0.
                if (r != null && r.getStartShowableIndex() == 0 && r.getStartIndexOfShowable() == 0) {
                    progressDaySeekBar.setProgress(0);
                    nightProgressSeekBar.setProgress(0);
                }

                if (isInitOpen()) {
                    showFreeToast();
                }

                applyPageBuilder(result);

                if (isInitOpen()) {
                    // exitPending is set only after the first page builder has been applied.
                    exitPending.set(true);
                }

                if (audioChanged.get()) {
                    restartSpeech();
                }

                Book book = getCurrentBook();
                // pageTurnCount moves from 0 to 1 here. The book index event is therefore sent
                // once per activity, and only for EPUB books.
                if (pageTurnCount == 0 && book != null
                        && book.getBookType() == Book.BookType.EPUB) {
                    int bookIndex = getIntent().getIntExtra("book_index", -1);
                    BookShelfFragment.sendBookIndexEvent(book.getBookID(), bookIndex, BookReadingActivityNew.this);
                    pageTurnCount = 1;
                }

                // Stores the time of the last successful page load in milliseconds.
                pageLoadCounter.set(System.currentTimeMillis());
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Book book = getCurrentBook();
                // A network failure on the first open of an online book shows a dialog that closes
                // the reader when dismissed. Other errors go to handleException first.
                if (isInitOpen()
                        && book.getBookType() == Book.BookType.ONLINE
                        && (!NetworkUtil.isAvailable(SupperApplication
                        .getInstance())
                        || e instanceof UnknownHostException
                        || e instanceof SocketTimeoutException
                        || e instanceof ConnectException
                        || e instanceof ConnectTimeoutException || e instanceof NetworkDisconnectedException)) {
                    SupperActivity.showMessageDialog(BookReadingActivityNew.this, "错误提示",
                            "网络不好,请检查网络设置\n重新获取", "关闭",
                            new DialogDismissListener.OnDialogCloseListener() {
                                @Override
                                public void onDismiss(Context context,
                                                      Bundle bundle) {
                                    BookReadingActivityNew.this.finish();
                                }
                            }, null);
                    return;
                }
                if (handleException(e, 1)) {
                    return;
                }
                // Unhandled errors also close the reader when the dialog is dismissed.
                SupperActivity.showMessageDialog(BookReadingActivityNew.this, "错误提示",
                        getErrorMessage(e), "关闭",
                        new DialogDismissListener.OnDialogCloseListener() {
                            @Override
                            public void onDismiss(Context context,
                                                  Bundle bundle) {
                                BookReadingActivityNew.this.finish();
                            }
                        }, null);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                bookOpening = false;
                if (isInitOpen()) {
                    checkBookExists(getCurrentBook());
                }
                // The chapter list is filled only if it is still empty. The static cache is tried
                // first, then the page builder's chapters.
                if (chapterItems == null || chapterItems.size() == 0) {
                    if (chapterList != null && chapterList.size() > 0) {
                        setChapterList(chapterList);
                    } else {
                        if (getPageBuilder() != null
                                && getPageBuilder().getChapters() != null) {
                            setChapterList(getPageBuilder()
                                    .getChapters());
                        }
                    }
                }

                if(isInitOpen()) {
                    // On the first open, a pending load keeps the overlay up and posts eventCodeB
                    // after 50000 ms, which is 50 seconds. Otherwise the overlay is hidden at
                    // once.
                    if (!isLoadingPending()) {
                        setLoadingVisible(false,"startBookOpenInitTask-2");
                    } else {
                        BookReadingActivityNew.this.sendEmptyMessageDelayed(
                                SettingService.eventCodeB,
                                50000l);
                    }
                }else{
                    setLoadingVisible(false,"startBookOpenInitTask-3");
                }


                refreshIfNeeded(false);

                initFontThemes();

                loadChapterCommentCount(true);

                if (isInitOpen()) {
                    restoreDiscountState();
                }
            }
        };
        task.execute();
    }



    /**
     * Visibility is changed only when it differs from the current state. Exactly one of the day
     * and night progress bars is visible while loading.
     */
    private void setLoadingVisible(boolean visible, String from) {
        Logger.e(tag, "setBgLoadingViewVisible(" + visible + "),from=" + from);
        if (visible) {
            if (isNightMode()) {
                if (progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
                if (nightProgressBar.getVisibility() != View.VISIBLE) {
                    nightProgressBar.setVisibility(View.VISIBLE);
                }
                // Half-transparent dark gray background (alpha 0x80) for night mode.
                progressLoading
                        .setBackgroundColor(0x800F0F0F);
            } else {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (nightProgressBar.getVisibility() != View.GONE) {
                    nightProgressBar.setVisibility(View.GONE);
                }
                try {
                    // Style name "1" is used when there is no global callback. Style lookup errors
                    // are swallowed so the overlay is still shown.
                    com.pelverix.model.ReadStyle style = ReadStyleConverter.getStyle(getGlobalCallback() != null ? getGlobalCallback().getStyleName() : "1");
                    if (style.getBgRes() > 0) {
                        progressLoading.setBackgroundResource(style.getBgRes());
                    } else {
                        progressLoading.setBackgroundColor(style.getBgColor());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (progressLoading.getVisibility() != View.VISIBLE) {
                progressLoading.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressLoading.getVisibility() != View.GONE) {
                progressLoading.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Applies a finished open. A null result changes nothing. The order is config, chapters, then
     * helper, so the view's helper is set only after the chapter list is in place.
     */
    private void applyPageBuilder(PageBuilder result) {
        if (result == null) {
            return;
        }

        Book book = getCurrentBook();

        setGlobalCallback(result.getReaderConfig());

        // The chapter list is static, so it is shared with and overwritten for every instance of
        // this activity.
        chapterList = result.getChapters();
        setChapterList(chapterList);

        if (book != null) {
            cachedBookId = book.getBookID();
        }

        readerView.setHelper(result);

        try {
            // The first page must be loaded before speaking the current page. An error in either
            // is logged, and loadCurrentPage still runs.
            readerView.loadCurPageInfoByFirst();
            speakCurrentPage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadCurrentPage();

        // The touch listener is attached only once and is kept on later opens.
        if (readerView != null && readerView.getMyTouchListener() == null) {
            readerView.setMyTouchListener(readerCallback);
        }

    }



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
                    GuideActivity.reportSdkAdResult("\u9605\u8bfb\u83dc\u5355", false, AdPlatform.self, AppPage.yu_du);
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
                        ImageLoaderUtil.loadImage(secondaryTitle.getIcon(), BookReadingActivityNew.this.advertBannerImage);
                        BookReadingActivityNew.this.advertBannerImage.setVisibility(0);
                        BookReadingActivityNew.this.advertSource = AdPlatform.self;
                        GuideActivity.reportSdkAdResult("\u9605\u8bfb\u83dc\u5355", true, AdPlatform.self, AppPage.yu_du);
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
        ChapterUnlockConfig chapterUnlockConfig = AccountUtils.getChapterUnlockConfig();
        if (chapterUnlockConfig == null || chapterUnlockConfig.isResetData()) {
            new ResetVideoTask(this){

                @Override
                protected void onSuccess(Object v) throws Exception {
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
        ToastUtil.show(SupperApplication.getInstance(), message);
        this.finish();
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
                Message timeUp = new Message();
                timeUp.what = SettingService.eventCodeA;
                timeUp.arg1 = this.minutes;
                BookReadingActivityNew.this.sendMessage(timeUp);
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
                activity.refreshPlayIcon();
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
                activity.refreshPlayIcon();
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
                        ToastUtil.show(SupperApplication.getInstance(), "\u521d\u59cb\u5316\u5931\u8d25\uff0cErrorCode=" + code);
                        activity.speechSynthesizer.destroy();
                        activity.speechSynthesizer = null;
                        // This code additionally shows an alert besides the toast.
                        if (code == 21001) {
                            SupperActivity.showMessageDialog(activity, "\u63d0\u793a", "\u8bf7\u624b\u52a8\u542f\u52a8\u8bed\u8bb0\u52a9\u624b\uff01", "\u786e\u5b9a", null, null);
                        }
                    } else if (activity.speechSynthesizer != null && !activity.speechSynthesizer.isInitialized()) {
                        activity.speechSynthesizer.setInitialized(true);
                        activity.refreshAudioMenu();
                        // peek leaves the head note in the queue, so speakQueue still starts from
                        // it. An empty or null queue loads fresh text instead.
                        if (this.resultQueue != null && this.resultQueue.size() > 0) {
                            Note note = this.resultQueue.peek();
                            activity.speechSynthesizer.setCurrentNote(note);
                            activity.speak(this.resultQueue, true);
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
                                SupperActivity.showMessageDialog(activity, "\u6e29\u99a8\u63d0\u793a", "\u8baf\u98de\u8bed\u97f3\u670d\u52a1\u5df2\u88ab\u7cfb\u7edf\u505c\u6b62\uff0c\u5efa\u8bae\u60a8\u5148\u5173\u95ed\u6389\u4e00\u4e9b\u5176\u5b83\u7a0b\u5e8f\u518d\u8bd5\u8bd5\uff01", "\u786e\u5b9a", null, null);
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
                        pageItems = pageInfo.getItems();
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
                            if (!NetworkUtil.isAvailable(SupperApplication.getInstance())) {
                                ToastUtil.show(SupperApplication.getInstance(), "\u8bf7\u628a\u4f60\u7684\u7f51\u7edc\u6253\u5f00\u540e\u518d\u8bd5\uff01");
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
                        this.chapterHolder = ReadRecord.create(BookReadingActivityNew.this.getCurrentBook().getBookID());
                    }
                    this.chapterHolder.setChapterIndex(selIndex);
                }
            }
            if (BookReadingActivityNew.this.pendingChapterIndex >= 0) {
                if (this.chapterHolder == null) {
                    this.chapterHolder = ReadRecord.create(BookReadingActivityNew.this.getCurrentBook().getBookID());
                }
                this.chapterHolder.setChapterIndex(BookReadingActivityNew.this.pendingChapterIndex);
                this.chapterHolder.setStartShowableIndex(0);
                this.chapterHolder.setStartIndexOfShowable(0);
                // The deep-link chapter opens at its start, with forced location.
                this.chapterHolder.setForceLocate(true);
            }
            BookReadingActivityNew.this.openBook(this.chapterHolder, true, "MyRunnable(" + this.tag + ")");
            BookReadingActivityNew.this.refreshAudioMenu();
        }
    }



    private void setAudioMenuVisible(boolean keepAudioState,int status)
    {
        int vis=View.GONE;
        // Status 0 toggles, -1 hides and 1 shows. Any other value hides the menu, because vis
        // starts as GONE.
        if(status==0)
        {
            vis= yuyinMenuRoot.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        }else
        if(status==-1)
        {
            vis=View.GONE;
        }else
        if(status==1)
        {
            vis=View.VISIBLE;
        }
        yuyinMenuRoot.setVisibility(vis);
        if(yuyinMenuRoot.getVisibility()==View.VISIBLE)
        {
            loadSpeakers();
            if(speechSynthesizer!=null&&speechSynthesizer.isSpeaking())
            {
                playPauseButton.setImageResource(R.drawable.yunyin_pause);
            }else {
                playPauseButton.setImageResource(R.drawable.yunyin_play);
            }

            int col=getResources().getColor(R.color.col_353C46);
            if(ReadStyle.isNightMode())
            {
                col=getResources().getColor(R.color.ls_b_r_img_col_night);
            }
            playPauseButton.setColorFilter(col);
            pagePreButton.setColorFilter(col);
            pageNextButton.setColorFilter(col);

            timerRadioGroup.setOnCheckedChangeListener(this);
        }

        updateProgressSeekBarVisibility();

        // With keepAudioState, speakers are loaded even though the menu is hidden.
        if(yuyinMenuRoot.getVisibility()!=View.VISIBLE&&keepAudioState)
        {
            loadSpeakers();
        }
    }



    private void handleBack()
    {

        setResult(RESULT_OK);

        // The synthesizer is released and cleared before any exit path, including the dialog path
        // that may stay open.
        if(speechSynthesizer!=null)
        {
            speechSynthesizer.release();
            speechSynthesizer=null;
        }

        Book book=getCurrentBook();
        // Only an online book that is not on the shelf gets the shelf prompt. Every other book
        // finishes directly.
        if(book!=null&&book.getBookType()== Book.BookType.ONLINE&&bookState==BookStatus.unexists)
        {
            if(!exitPending.get()) {
                finish();
            }
            else
            {
                // If there is any purchase history, the book is added to the shelf without asking.
                // Otherwise the user is asked first.
                int buyHistrySize=getBuyHistory().size();
                if(buyHistrySize>0)
                {
                    addToBookshelf(true);
                }else {
                    SupperActivity.showConfirmDialog(BookReadingActivityNew.this, "提示", "喜欢本书就放入书架吧！", null, new DialogHelper.DialogResultListener() {
                        @Override
                        public void onOK(Bundle data) {
                            StatRecord record=buildEvent(ActionType.click,null,"加入书架_button");
                            try
                            {
                                // The current page info may be missing. The lookup is guarded so
                                // the event is still stored without chapter_id.
                                record.addParamForAction("chapter_id",readerView.getCurPageInfo().getChapterId());
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            UploadManager.addToDB(record);
                            addToBookshelf(true);
                        }

                        @Override
                        public void onCancel(Bundle data) {
                            exitWithoutAdding();
                        }
                    });
                    // A view event is recorded when the dialog is shown; the OK handler records a
                    // separate click event.
                    StatRecord record=buildEvent(ActionType.view,null,"加入书架_button");
                    try
                    {
                        record.addParamForAction("chapter_id",readerView.getCurPageInfo().getChapterId());
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    UploadManager.addToDB(record);
                }
            }
        }
        else
            finish();
    }



    private void updateNightModeView()
    {
        boolean isNightMode=isNightMode();
        nightIcon.setSelected(isNightMode);

        // The label names the mode a tap switches to: "日间" while night mode is on.
        if(nightIcon.isSelected())
        {
            nightTextView.setText("日间");
        }else
        {
            nightTextView.setText("夜间");
        }

        // Exactly one of the day and night progress bars is visible at a time.
        if(isNightMode)
        {
            progressDaySeekBar.setVisibility(View.GONE);
            nightProgressSeekBar.setVisibility(View.VISIBLE);
        }else {
            progressDaySeekBar.setVisibility(View.VISIBLE);
            nightProgressSeekBar.setVisibility(View.GONE);
        }

    }



    private void updateStyleSeekBarVisibility()
    {
        boolean isNightMode=isNightMode();

        if(isNightMode)
        {
            styleDaySeekBar.setVisibility(View.GONE);
            styleNightSeekBar.setVisibility(View.VISIBLE);
        }else
        {
            styleDaySeekBar.setVisibility(View.VISIBLE);
            styleNightSeekBar.setVisibility(View.GONE);
        }
    }



    private void updateProgressSeekBarVisibility()
    {
        boolean isNightMode=isNightMode();

        if(isNightMode)
        {
            yuyinDaySeekBar.setVisibility(View.GONE);
            yuyinNightSeekBar.setVisibility(View.VISIBLE);
        }else
        {
            yuyinDaySeekBar.setVisibility(View.VISIBLE);
            yuyinNightSeekBar.setVisibility(View.GONE);
        }
    }



    private void setBottomMargin(int bottom)
    {
        // Negative margins are clamped to 0. A margin above half the known screen height is
        // replaced by 50. When the height is unknown (0 or less), only the negative clamp applies.
        if(bottom<0)
        {
            bottom=0;
        }
        int screenHeight= SupperApplication.getScreenHeight();
        if(screenHeight>0)
        {
            if(bottom>screenHeight/2)
                bottom=50;
        }

        View view=bottomMenuRoot;
        if(view!=null) {

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (rlp != null) {
                rlp.setMargins(0, bottom, 0, 0);
                view.setLayoutParams(rlp);
            }
        }

    }




    private void decreaseFontSize()
    {
        boolean forceMode=false;
        int originFontSize=currentStyle.getFontSize();
        int targetFontSize=originFontSize;

        // 30 is the hard floor. At or below it the reduce button is disabled and the size is not
        // changed.
        if(originFontSize<=30)
        {
            ToastUtil.show(BookReadingActivityNew.this, "已经是最小字体");
            fontSizeReduceView.setEnabled(false);
        }else
        {
            // Re-enables the opposite button, which may have been disabled at the other limit.
            fontSizePlusView.setEnabled(true);
            targetFontSize=originFontSize-ReadStyle.FONT_SIZE_STEP;
            // A step that would go below 30 is clamped to 30, so the floor is always reachable
            // exactly.
            targetFontSize=targetFontSize>=30?targetFontSize:30;

            currentStyle.setFontSize(targetFontSize);
            forceMode=true;

            refreshIfNeeded(forceMode);

        }
    }



    private void increaseFontSize()
    {
        boolean forceMode=false;
        int originFontSize=currentStyle.getFontSize();
        int targetFontSize=originFontSize;
        if(originFontSize>=ReadStyle.MAX_FONT_SIZE)
        {
            ToastUtil.show(BookReadingActivityNew.this, "已经是最大字体");
            fontSizePlusView.setEnabled(false);
        }else
        {
            fontSizeReduceView.setEnabled(true);
            targetFontSize=originFontSize+ReadStyle.FONT_SIZE_STEP;
            // A step past MAX_FONT_SIZE is clamped to the maximum.
            targetFontSize=targetFontSize<=ReadStyle.MAX_FONT_SIZE?targetFontSize:ReadStyle.MAX_FONT_SIZE;
            currentStyle.setFontSize(targetFontSize);
            forceMode=true;

            refreshIfNeeded(forceMode);
        }
    }



    private void refreshIfNeeded(boolean need)
    {
        if(need)
        {
            reloadPage(true);
        }
    }



    private void reloadPage(boolean forceMd)
    {
        // Both font buttons stay disabled while the page is rebuilt, so taps cannot queue
        // overlapping reloads. The finally block re-enables them even if loading fails.
        setFontButtonsEnabled(false);
        try {
            readerView.getHelper().setReaderConfig(currentStyle);
            updateBackground();
            loadCurrentPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A separate try block, so page info is still reloaded when applying the style or loading
        // the page throws.
        try
        {
            readerView.loadCurPageInfo(forceMd);
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally {
            setFontButtonsEnabled(true);
        }
    }



    private void setFontButtonsEnabled(boolean enabled)
    {
        fontSizeReduceView.setClickable(enabled);
        fontSizePlusView.setClickable(enabled);

        fontSizeReduceView.setEnabled(enabled);
        fontSizePlusView.setEnabled(enabled);
    }





    @Override
	public void executeMessage(Message msg)
	{
		super.executeMessage(msg);

        // Drops any queued copies of the same code so each one is handled once per delivery.
        this.removeMessage(msg.what);

        if (msg.what == -408) {
            refreshBaiduBanner();
        }else
        if(msg.what==-407)
        {
            changeBannerView();
        }else
        if(msg.what==-1409)
        {
            changeTtBannerView("executeMessage()");
        }else
        if(msg.what==-1205)
        {
            changeSelfBannerView();
        }
        else
        if(msg.what==-3)
        {
            PageInfo pi=readerView.getCurPageInfo();
            if(pi!=null&&pi.getChapterInfo()!=null) {
                updateReadProgress(pi, "2");
            }
        }
        else
            if(msg.what==-4)
            {
                initBannerState();
            }
            else
            if(msg.what==hideNavigationMessage)
            {
                hideNavigation("executeMessage()");
            }
            else
                if(msg.what==-2)
                {
                    removeMessage(msg.what);
                }
                else
                if(msg.what== SettingService.eventCodeZ)
                {
                    AnimationUtil.showAnimated(layout_reader_progress_chapter_layout, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            layout_reader_progress_chapter_layout.setVisibility(View.VISIBLE);
                            // The chapter banner hides itself 1.5 s after it finishes showing.
                            sendEmptyMessageDelayed(SettingService.eventCodeY,1500L);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    },1000L);
                }else
                if(msg.what==SettingService.eventCodeY)
                {
                    AnimationUtil.hideAnimated(layout_reader_progress_chapter_layout, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            layout_reader_progress_chapter_layout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    },1000L);
                }else
                if(msg.what==SettingService.eventCodeX)
                {
                    RadioButton radioButton=radioForMinutes(msg.arg1);
                    if(radioButton!=null)
                    {
                        radioButton.setText(msg.obj.toString());
                    }
                }else
                if(msg.what==SettingService.eventCodeA)
                {
                    // Restores the timer label to the plain minutes text. If a synthesizer exists,
                    // the reader is reset as well.
                    RadioButton radioButton=radioForMinutes(msg.arg1);
                    if(radioButton!=null)
                    {
                        radioButton.setText(msg.arg1+"分钟");
                    }
                    if(speechSynthesizer!=null)
                    {
                        resetReader();
                    }
                }else
                if(msg.what==SettingService.eventCodeB)
                    {
                        setLoadingVisible(false,"WHAT_CLOSE_DIALOG");
                    }else
                        if(!screenOn.get()) {
                            removeMessage(SettingService.eventCodeV);
                        }
                        else
                            if(msg.what==SettingService.eventCodeV)
                        {
                            String timeStr = DateUtil2.formatDate(System.currentTimeMillis(), "HH:mm");
                            clockText.setText(timeStr);
                            this.removeMessage(SettingService.eventCodeV);
                            // The clock refreshes every 45 seconds only while the screen stays on.
                            // The pending copy is removed first so only one tick stays queued.
                            this.sendEmptyMessageDelayed(SettingService.eventCodeV, 1000L * 45);
                        }
                        else
                                if(msg.what==SettingService.eventCodeW)
                                {
                                    // Warns only when a synthesizer exists but its service never
                                    // became ready.
                                    if(speechSynthesizer!=null&&!speechSynthesizer.isServiceReady())
                                    {
                                        ToastUtil.show(BookReadingActivityNew.this,"讯飞语音服务启动失败！请手动打开讯飞语音App",Toast.LENGTH_LONG);
                                    }
                                }
	}



    private void loadCurrentPage()
    {

        try {

            initBannerState();
            Book book = getCurrentBook();
            ReadRecord readRecord = readerView.getCurrentReaderRecord();

            // With no read record, a view event for the first chapter is logged and the rest of
            // the page setup is skipped.
            if (readRecord == null) {
                try {
                    addChapterRecord(readerView.getHelper().getChapterId(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    int chapterIndex = readRecord.getChapterIndex();
                    // A negative chapter index is written back as 0, so the title lookup and later
                    // reads use the first chapter.
                    if (chapterIndex < 0) {
                        readRecord.setChapterIndex(0);
                        chapterIndex = 0;
                    }
                    String chapterName = chapterList.get(readRecord.getChapterIndex()).getTitle();
                    // Trims the title and strips CR and LF only when it has visible text. A blank
                    // or null title is passed through unchanged.
                    if (chapterName != null && chapterName.trim().length() > 0) {
                        chapterName = chapterName.trim();
                        chapterName = chapterName.replace("\r", "");
                        chapterName = chapterName.replace("\n", "");
                    }
                    chapterTitleView.setText(chapterName);

                    if (book.getBookType() == Book.BookType.ONLINE) {
                        String chapterID = readerView.getHelper().getChapterId(chapterIndex);
                        if (!StringUtil.isEmpty(chapterID)) {
                            // Logs a chapter view only when the chapter changes, so turning pages
                            // within one chapter adds no duplicate events.
                            if (!chapterID.equals(this.currentChapterId)) {
                                addChapterRecord(chapterID);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                showOrHideAdvert2();

                PageInfo curPageInfo = readerView.getCurPageInfo();

                // Ad pages hide the banner and report an interstitial view. A failed report does
                // not stop the remaining checks.
                if (curPageInfo != null && curPageInfo.isAdvert()) {
                    setBannerVisibility(-1);
                    try {
                        reportInterstitialView(curPageInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (curPageInfo != null && curPageInfo.isChapterEnd()) {
                    reportChapterEndView();
                }

                if (curPageInfo != null) {
                    AdInfo adInfo = curPageInfo.getAdInfo();
                    if (adInfo != null && adInfo.getSize() != null) {
                        reportChapterContentView();
                    }
                }

                // Starts the 45-second clock refresh cycle.
                sendEmptyMessageDelayed(SettingService.eventCodeV, 45000L);

                // Passing null makes updateReadProgress use the current page info with trigger
                // "1", which allows one delayed retry.
                updateReadProgress((PageInfo) null, "1");
                onPageEnd();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    private void addChapterRecord(String chapterID)
    {
        if(readerView!=null)
        {
            StatRecord chapterRecord=buildEvent(ActionType.view,null,"章节_content");
            try
            {
                chapterRecord.addParamForAction("chapter_id",chapterID);
                PageInfo curPI=readerView.getCurPageInfo();
                if(curPI!=null)
                {
                    Chapter chapter=curPI.getChapter();
                    boolean showAdv = needShowAdvert();
                    boolean openAdv = AnalyticsUtil.isAdvertOpen(getCurrentBook().getBookID());
                    String typeMsg="showAdv="+showAdv+",openAdv="+openAdv;

                    String advType="none";
                    // The type is the free-with-ads label only when ads are both needed and open
                    // for this book. Otherwise it comes from the coin fetch description.
                    if (showAdv && openAdv) {
                        advType="看广告免费读";
                        chapterRecord.addParamForAction("type",advType);
                    }
                    else {
                        CoinFetchInfo coinFetchInfo = getCoinFetchInfo(chapter, chapter.getCoin(), getCurrentBook());
                        advType=coinFetchInfo.getFetchDesc();
                        chapterRecord.addParamForAction("type", coinFetchInfo.getFetchDesc());
                    }
                    Logger.e("BookReadingActivityNew","msg="+typeMsg+",type="+advType);
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            // The record is stored and the chapter id remembered even if adding the parameters
            // threw.
            UploadManager.addToDB(chapterRecord);
            this.currentChapterId=chapterID;
        }
    }




    /**
     * Uses the same type rule as addChapterRecord without recording an event. Returns "none" when
     * there is no page or the lookup fails.
     */
    private String getAdvTypeText()
    {
        String advType="none";
        if(readerView!=null&&readerView.getCurPageInfo()!=null)
        {
            try
            {
                PageInfo curPI=readerView.getCurPageInfo();
                if(curPI!=null)
                {
                    Chapter chapter=curPI.getChapter();
                    boolean showAdv = needShowAdvert();
                    boolean openAdv = AnalyticsUtil.isAdvertOpen(getCurrentBook().getBookID());
                    String typeMsg="showAdv="+showAdv+",openAdv="+openAdv;

                    if (showAdv && openAdv) {
                        advType="看广告免费读";
                    }
                    else {
                        CoinFetchInfo coinFetchInfo = getCoinFetchInfo(chapter, chapter.getCoin(), getCurrentBook());
                        advType=coinFetchInfo.getFetchDesc();
                    }
                    Logger.e("BookReadingActivityNew","TYPE_TEXT(),msg="+typeMsg+",type="+advType);
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return advType;
    }



    private void updateReadProgress(PageInfo nextPageInfo,String triggerMode)
    {

        ReadRecord currentReaderRecord=readerView.getCurrentReaderRecord();
        if(currentReaderRecord!=null) {


            try
            {

                if(nextPageInfo==null)
                {
                    nextPageInfo=readerView.getCurPageInfo();
                }

                int allChapterSize = chapterList.size();

                int oldChapterIndex = currentReaderRecord.getChapterIndex();
                int newChapterIndex = (nextPageInfo != null && nextPageInfo.getChapterInfo() != null) ? nextPageInfo.getChapterInfo().getChapterIndex() : oldChapterIndex;

                // Each chapter owns an equal share of the whole book, whatever its length. With 10
                // chapters and newChapterIndex 3 the share runs from 30.0 to 40.0, so chapterPer
                // is 10.0.
                double chapterStartPer=100.0*(newChapterIndex)/allChapterSize;
                double chapterEndPer=100.0*(newChapterIndex+1)/allChapterSize;

                double chapterPer=chapterEndPer-chapterStartPer;

                ArrayList<PageItem> pageItems = readerView.getHelper().getShowables(newChapterIndex);



                // Negative end indexes are raised to 0. A 0 from the helper is then replaced by
                // the current page's end index.
                int tmpEndShowableIndex = Math.max(readerView.getHelper().getEndShowableIndex(), 0);
                PageInfo pi = nextPageInfo;
                if (pi != null && pi.getChapterInfo()!=null) {
                    tmpEndShowableIndex = Math.max(pi.getChapterInfo().getEndShowableIndex(), 0);

                    Logger.e(tag,"proStr="+""+",tmpEndShowableIndex(1)="+tmpEndShowableIndex);
                }else
                {
                    if(tmpEndShowableIndex==0)
                    {
                        tmpEndShowableIndex=readerView.getHelper().getLastPosition().getEndShowableIndex();
                    }

                    Logger.e(tag,"proStr="+""+",tmpEndShowableIndex(2)="+tmpEndShowableIndex);

                    // Only a "1" call with no chapter info schedules a retry through -3. The -3
                    // handler calls back with "2" and only when chapter info exists, so retries do
                    // not repeat.
                    if("1".equals(triggerMode))
                    {
                        sendEmptyMessageDelayed(-3, 500L);
                    }
                }

                int curPage=0;
                int totalPage=0;
                int index=0;
                // Sums the content lengths of every page item in the chapter. curPage is set only
                // at the item whose index equals tmpEndShowableIndex; otherwise it stays 0.
                for (PageItem pi2 : pageItems) {
                    int ppLen=pi2.getContent().length();
                    totalPage+=ppLen;

                    if (index == tmpEndShowableIndex) {
                        curPage = totalPage;
                    }

                    index++;
                }


                // No item matched the end index, so the chapter counts as fully read (100
                // percent).
                if (curPage == 0) {
                    curPage = totalPage;
                }

                // The chapter's share scaled by the fraction read. At 30.0 to 40.0 with
                // curPage/totalPage of 1/2, per is 5.0 and the overall progress becomes 35.0.
                double per=chapterPer*curPage/totalPage;

                // With no page items, totalPage is 0 and the float division gives NaN. The int
                // cast turns that into 0 percent.
                int curProgressOfChapter = (int)(100.0f * curPage / totalPage);

                curProgressOfChapter = Math.min(curProgressOfChapter, 100);

                // A pending value other than -1 overrides the computed chapter percentage. It is
                // cleared back to -1 after the seek bars are set, so it applies only once.
                int lastProgress = pendingPage.get();
                if (lastProgress!=-1) {
                    curProgressOfChapter = lastProgress;
                }else
                {
                    if(currentChapterIndex!=newChapterIndex)
                    {
                        if(currentChapterIndex!=-1)
                        {
                            if(newChapterIndex>currentChapterIndex) {

                            }
                        }
                    }
                }

                progressDaySeekBar.setProgress(curProgressOfChapter);
                nightProgressSeekBar.setProgress(curProgressOfChapter);
                layout_reader_progress_show_index.setText(curProgressOfChapter + "%");
                pendingPage.set(-1);

                Float progress = MathUtil.formatNumber(Math.min(chapterStartPer+per,100.0));
                String proStr = progress.toString();
                Logger.e(tag,"proStr="+proStr+",pb="+progressDaySeekBar.getProgress()+",curProgressOfChapter="+curProgressOfChapter+",oldChapterIndex="+currentChapterIndex+",newChapterIndex="+newChapterIndex+",curPage="+curPage+",totalPage="+totalPage);
                currentChapterIndex=newChapterIndex;


                // When no page info could be found, the stored record's progress is shown instead.
                // The in-memory record is then left unchanged.
                if (nextPageInfo != null) {
                    globalProgressText.setText(formatPercent(proStr) + "%");
                    currentReaderRecord.setProgress(progress.floatValue());// 阅读进度
                    currentReaderRecord.setChapterProgress((float) curProgressOfChapter);
                } else {
                    ReadRecord dbReaderRecord = ReadRecordAllListLoadTask.findReadRecord(getCurrentBook().getBookID());
                    if (dbReaderRecord != null) {
                        globalProgressText.setText(formatPercent("" + dbReaderRecord.getProgress()) + "%");
                    } else {
                        globalProgressText.setText(formatPercent(proStr) + "%");
                    }
                }

            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }



    private static String formatPercent(String proStr)
    {
        if(StringUtil.isNotEmpty(proStr))
        {
            String[] progs = proStr.split("[.]");
            // Cuts the decimal part to two digits without rounding. "12.3456" becomes "12.34",
            // while "12.3" and "12" come back unchanged.
            if (progs.length > 1) {
                String z=progs[1];
                z=StringUtil.isNotEmpty(z)&&z.length()>2?z.substring(0,2):z;
                proStr=progs[0]+"."+z;
            }
        }
        return proStr;
    }



    private void onPageEnd()
    {

    }



    private void showBuyEntry() {
        setPayPosition(PayPosition.batch_buy);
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
        progress.setStartShowableIndex(0);
        progress.setStartIndexOfShowable(0);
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
                ThemeManager.getInstance().setTheme("day");
                sendEvent(new Event(EventType.any, SettingService.eventCodeSkinChanged));
                styleDaySeekBar.setVisibility(View.VISIBLE);
                styleNightSeekBar.setVisibility(View.GONE);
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
        if (seekBar == styleDaySeekBar || seekBar == styleNightSeekBar) {
            if (fromUser == true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Android 6.0 (API 23) and above, writing system brightness needs the
                    // write-settings permission. Without it the drag changes nothing. The
                    // permission request is made only while brightnessPrompted is unset.
                    if (!Settings.System.canWrite(this)) {
                        if (!permissionRequested.get()) {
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
                topPanel.setAlpha(0.5f - 0.005f * p);
                // The day and night bars are kept in step, so switching modes shows the same
                // value. setProgress here reports fromUser false, so it does not loop back into
                // this branch.
                if (seekBar == styleNightSeekBar) {
                    styleDaySeekBar.setProgress(p);
                } else if (seekBar == styleDaySeekBar) {
                    styleNightSeekBar.setProgress(p);
                }
            }
        } else if (seekBar == progressDaySeekBar || seekBar == nightProgressSeekBar) {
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



    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }



    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == progressDaySeekBar || seekBar == nightProgressSeekBar) {
            // -1 means no drag target has been set.
            if (pendingPage.get() != -1) {
                ReadRecord tmp = buildProgressForPercent(pendingPage.get(), readerView.getHelper());
                if (tmp != null) {
                    try {
                        // The new record must be set on the helper before the page is rebuilt from
                        // its first position. Speech and page loading then follow that page.
                        readerView.getHelper().setReadCursor(tmp);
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
        } else if (seekBar == styleDaySeekBar || seekBar == styleNightSeekBar) {
            // The alpha is saved once on release, not on every progress step.
            AccountUtils.saveBrightnessAlpha(topPanel.getAlpha());
        } else if (seekBar == yuyinDaySeekBar || seekBar == yuyinNightSeekBar) {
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
        ArrayList<PageItem> page_list = helper.getCurShowables();
        int idx = 0;
        ReadRecord progress = helper.getReadCursor();
        if (progress == null) {
            progress = new ReadRecord();
            progress.setChapterIndex(0);
            progress.setBookId(helper.getBookSource().getBookID());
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
                progress.setStartShowableIndex(idx);
                // The offset is measured from the start of the matching page. For p = 0, or when
                // every page is empty, the first page matches with offset 0.
                progress.setStartIndexOfShowable(pageItem.getContent().length() - (ll - optLen));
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
                lastPageTime.addAndGet(Math.min(diff, 120000L));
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
                sendEmptyMessageDelayed(SettingService.eventCodeB, 1000L);
            }
        } else if (pageIndex == 2) {
            if (progressLoading.getVisibility() == View.VISIBLE) {
                sendEmptyMessage(SettingService.eventCodeB);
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
        } else if (event.getWhat() == SettingService.eventCodeE) {
            postRunOnUi(new UITask(BookReadingActivityNew.this, event) {
                @Override
                public void run() {
                    try {
                        if (rechargeView != null) {
                            try {
                                reloadUserInfo(new String[]{"1"});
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
            setGlobalCallback(v);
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
                                // the event's style is the sender's copy: the page builder lays pages with it from now on
                                readerView.getHelper().setReaderConfig(currentStyle);
                                ThemeManager.getInstance().applyTheme(getGlobalView());
                                ThemeManager.getInstance().applyTheme(getGlobalView());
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

            User user_2 = AccountUtils.getUser();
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
        }

        boolean isBottomMenuVisible = visibility == View.VISIBLE, f = false;
        if (currentPage == 0 && isBottomMenuVisible) {
            SeekBar seekBar_progress = ReadStyle.isNightMode() ? nightProgressSeekBar
                    : progressDaySeekBar;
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
            sendEmptyMessageDelayed(SettingService.eventCodeZ, 300);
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
        final boolean b = styleRoot.getVisibility() == View.VISIBLE;
        styleRoot.setVisibility(b ? View.GONE : View.VISIBLE);
        updateStyleSeekBarVisibility();
    }



    /**
     * Returns the chapter index of the current record, not a page number. It gives 0 when the
     * reader or helper is missing or the lookup throws, which is indistinguishable from the first
     * chapter.
     */
    @Override
    public int getCurrentPageIndex() {
        if (readerView == null) {
            return 0;
        }

        if (readerView.getHelper() == null) {
            return 0;
        }

        PageBuilder helper = readerView.getHelper();
        int currentPageNumber = 0;

        try {
            currentPageNumber = helper.getReadCursor().getChapterIndex();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentPageNumber;
    }



    @Override
    public Chapter getChapter(int chapterIndex) {
        // Reads the static chapterList. Returns null for negative or out-of-range indices, or when
        // the list is not set.
        if (chapterIndex >= 0 && chapterList != null && chapterIndex < chapterList.size()) {
            return chapterList.get(chapterIndex).getChapter();
        }
        return null;
    }



    @Override
    public Book getBook() {
        return getCurrentBook();
    }



    /**
     * Requires readerView and its helper to be non-null, otherwise this throws.
     */
    @Override
    public int getChapterCount() {
        return readerView.getHelper().getChapterCount();
    }



    private void setBuyButtonVisible2(boolean b, String from) {
        Book book = getCurrentBook();

        // The button follows b only when there is no global free period and the book exists and is
        // not free. In every other case it is hidden whatever b says.
        if (!User.hasGlobalFree() && ((book == null) || (!book.hasFree()))) {
            Logger.e(tag, "setBuyButtonVisible(" + b + "),from=" + from);
            buyButton.setVisibility(b ? View.VISIBLE : View.GONE);
        } else {
            buyButton.setVisibility(View.GONE);
            Logger.e(tag, "setBuyButtonVisible(" + b + "), by全场免费or限时免费,from=" + from);
        }
    }



    private void animateMoreIconForward() {
        // Each animator is created once and reused: 200 ms, rotating 0° to 90° here and 90° to 0°
        // in animateMoreIconBackward.
        if (rotateForwardAnimator == null) {
            rotateForwardAnimator = ObjectAnimator.ofFloat(bottomMenuMore, "rotation", 0.0f, 90.0f);
            rotateForwardAnimator.setDuration(200);
        }

        rotateForwardAnimator.start();
    }



    private void animateMoreIconBackward() {
        if (hideAnimator == null) {
            hideAnimator = ObjectAnimator.ofFloat(bottomMenuMore, "rotation", 90.0f, 0.0f);
            hideAnimator.setDuration(200);
        }

        hideAnimator.start();
    }



    /**
     * b only controls whether a cached count is made visible. A freshly fetched count is always
     * shown.
     */
    private void loadChapterCommentCount(final boolean b) {
        Book book = getCurrentBook();
        Book.BookType bookType = book.getBookType();
        if (bookType != Book.BookType.ONLINE) {
            commentsCountView.setVisibility(View.GONE);
            return;
        }
        if (readerView == null) {
            return;
        }

        PageInfo pi = readerView.getCurPageInfo();
        if (pi != null) {
            // The count is not loaded for pages with fewer than two items, or whose second item
            // has ct 2.
            if (pi.getItems().size() < 2) {
                return;
            }
            PageItem secondItem = (PageItem) pi.getItems().get(1);
            if (secondItem.getCt() == 2) {
                return;
            }
        }

        final ReadRecord readRecord = readerView.getCurrentReaderRecord();

        if (readRecord == null) {
            commentsCountView.setVisibility(View.GONE);
            return;
        }

        final int chapterIndex = readRecord.getChapterIndex();
        PageBuilder helper = readerView.getHelper();
        if (helper == null) {
            return;
        }

        final String curTitle = helper.getChapterId(chapterIndex);

        if (StringUtil.isEmpty(curTitle)) {
            return;
        }

        if (AppConfig.isDebugModel()) {
            Logger.e(tag, "loadChapterComments(),curTitle=" + helper.getChapterTitle(chapterIndex));
        }
        // a negative cached count means it has not been loaded yet
        int cachedCount = CommentCountTask.getCachedCount(curTitle);
        if (cachedCount < 0) {
            // isAutoPlaying is set while a request is in flight, so calls arriving meanwhile do
            // nothing until onFinally clears it.
            if (!isAutoPlaying) {
                // No new request is made for the chapter whose key was last loaded. onFinally sets
                // that key even after a failure, so a failed chapter is not retried until the key
                // changes.
                if (!curTitle.equals(lastLoadedTitle)) {
                    isAutoPlaying = true;

                    List<String> ids = new ArrayList<String>();
                    ids.add(curTitle);
                    CommentCountTask task = new CommentCountTask(this, ids, curTitle) {
                        @Override
                        protected void onSuccess(String s) throws Exception {
                            super.onSuccess(s);
                            if (StringUtil.isEmpty(s)) {
                                return;
                            }
                            try {
                                int commentCount = Integer.parseInt(s);
                                String txtDisplay = commentCount + "";
                                readerView.getHelper().appendCommentHint(chapterIndex, commentCount, awardUserTotal);
                                // Display rule: 150 shows "99+", 37 shows "37", and 0 shows the
                                // invite-to-comment text.
                                if (commentCount >= 100) {
                                    txtDisplay = "99+";
                                }
                                if (commentCount == 0) {
                                    txtDisplay = "抢沙发";
                                }
                                commentsCountView.setText(txtDisplay);
                                commentsCountView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Request failures are ignored on purpose, so the count view keeps its
                        // previous state.
                        @Override
                        protected void onException(Exception e) throws RuntimeException {

                        }

                        @Override
                        protected void onFinally() throws RuntimeException {
                            super.onFinally();
                            isAutoPlaying = false;
                            lastLoadedTitle = getChapterKey();
                        }
                    };
                    task.execute();
                }
            }
        } else {
            try {
                int commentCount = cachedCount;
                helper.appendCommentHint(chapterIndex, commentCount, awardUserTotal);
                String txtDisplay = commentCount + "";
                if (commentCount >= 100) {
                    txtDisplay = "99+";
                }
                if (commentCount == 0) {
                    txtDisplay = "抢沙发";
                }
                commentsCountView.setText(txtDisplay);
                if (b) {
                    commentsCountView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(BookReadingActivityNew.class.getSimpleName(), "ERROR", e);
                // Only in debug mode does a stack trace dialog appear. Otherwise the error is just
                // logged.
                if (AppConfig.isDebugModel()) {
                    postRunOnUi(new UITask(this, LogUtils.getStackTrace(e)) {
                        @Override
                        public void run() {
                            SupperActivity.showMessageDialog(BookReadingActivityNew.this, "err", getData().toString(), "ok", null, null);
                        }
                    });
                }
            }


        }
    }



    /**
     * Static and given the activity as a parameter, so it holds no implicit reference to an
     * activity. It returns at once when the activity is null or already destroyed, because every
     * branch below touches its views and speech state.
     */
    private static void handleSpeechResult(SpeechError error, final BookReadingActivityNew mainActivity) {
        if (mainActivity == null || mainActivity.isSelfDestoryed()) {
            return;
        }
        if (error != null) {
            // The error text travels in a Bundle to the UI task, because this callback may not run
            // on the main thread and a toast must be shown there.
            String errMsg = error.getPlainDescription(true);
            Bundle bundle = new Bundle();
            bundle.putString("err_msg", errMsg);
            mainActivity.postRunOnUi(new UITask(SupperApplication.getInstance(), bundle) {
                @Override
                public void run() {
                    String errMsg = getExtra().getString("err_msg");
                    ToastUtil.show(SupperApplication.getInstance(), errMsg);
                }
            });
        } else {
            // speak the next queued note, or move on to the next page once the queue is empty
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each call consumes exactly one note. A successful utterance calls back
                        // here, and this poll chains the reading forward note by note.
                        Note note = (Note) mainActivity.speechSynthesizer.getNoteQueue().poll();
                        if (note == null) {
                            try {
                                // On the last chapter, reading stops here instead of turning the
                                // page. The end notice is spoken only when audioChanged is set and
                                // a synthesizer exists.
                                if (mainActivity.readerView.getHelper().isLastChapter()) {
                                    if (mainActivity.audioChanged.get() && mainActivity.speechSynthesizer != null) {
                                        mainActivity.isShowingMenu.set(true);
                                        String endAlert = "已读完最后一章";
                                        mainActivity.speechSynthesizer.speak(endAlert);
                                        mainActivity.speechSynthesizer.getErrorCode();
                                    }
                                    return;
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                return;
                            }
                            // With the screen on, the visible page is turned and its notes drive
                            // speech. With the screen off, the next page is built without drawing,
                            // and its note queue is spoken directly.
                            if (mainActivity.screenOn.get()) {
                                mainActivity.simulatePageTurn(true);
                            } else {
                                // Only on the first off-screen turn is the read note set to the
                                // first note of the page still shown. pageTurnCount2 then grows
                                // with every turn, so later turns skip this.
                                if (mainActivity.pageTurnCount2 == 0) {
                                    PageInfo pageInfo = mainActivity.readerView.getCurPageInfo();
                                    if (pageInfo != null) {
                                        Note nextNote = pageInfo.getFirstNote();
                                        mainActivity.readerView.getHelper().restorePosition(nextNote);
                                    }
                                }
                                mainActivity.pageTurnCount2 = mainActivity.pageTurnCount2 + 1;
                                mainActivity.activeTask = mainActivity.readerView.loadNextPageInfoByTTSHelper(mainActivity.screenOn.get());
                                if (mainActivity.activeTask != null) {
                                    Queue<Note> queue = mainActivity.activeTask.getSpeakNotes();
                                    if (queue != null && queue.size() > 0) {
                                        mainActivity.speakQueue(queue);
                                    }
                                }
                                // The reading position is saved after each off-screen turn, since
                                // no visible page change records it.
                                mainActivity.saveReadRecord(false);
                            }
                            return;
                        }
                        // The note is stored and drawn before speaking so the highlighted text
                        // matches what is heard.
                        mainActivity.speechSynthesizer.setCurrentNote(note);
                        mainActivity.readerView.reDraw(note);
                        mainActivity.speechSynthesizer.speak(note);

                        int errorCode = mainActivity.speechSynthesizer.getErrorCode();
                        if (errorCode != 0) {
                            // Error code 21001 reinitializes the speech engine instead of showing
                            // a toast. Any other nonzero code is only reported, and reading does
                            // not continue from here.
                            if (errorCode == 21001) {
                                SpeechSynthesizer.handleSpeakError(mainActivity);
                            } else {
                                ToastUtil.show(SupperApplication.getInstance(), "(b)语音合成失败,错误码: " + errorCode);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }



    /**
     * Does nothing when there is no current read record. Any failure is only logged, so adding a
     * bookmark never crashes the reader.
     */
    private void addBookmark() {
        try {
            ReadRecord curPageRecord = readerView.getCurrentReaderRecord();
            if (curPageRecord != null) {
                // Falls back to an empty id when the current page info cannot be read. The
                // bookmark is still saved.
                String chapterID = "";
                try {
                    chapterID = readerView.getCurPageInfo().getChapterId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String chapterTitle = chapterList.get(curPageRecord.getChapterIndex()).getTitle();
                new AddBookmarkTask(this, curPageRecord, getCurrentBook().getBookID(), chapterTitle, chapterID) {
                    @Override
                    protected void onSuccess(Object t) throws Exception {
                        saveBookmark((Boolean) t);
                    }

                    protected void saveBookmark(Boolean b) throws Exception {
                        ToastUtil.show(BookReadingActivityNew.this.getApplicationContext(), "添加成功");
                    }
                }.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCopyText(String text) {
        ToastUtil.show(this, "文本复制成功", 1);
    }

    @Override
    public void onAddNote(String text, Note note) {
        // Action type 1 marks a note and 2 marks an underline. fillNoteFields sets the book id
        // again whenever the current book is non-null.
        note.setActionType(1);
        note.setCreateTime(System.currentTimeMillis());
        note.setBookId(getCurrentBook().getBookID());
        fillNoteFields(note);
        Intent intent = BookNoteAddActivity.createIntent(this, note);
        startActivityForResult(intent, 11);
    }

    private void fillNoteFields(Note note) {
        Book book = getCurrentBook();
        if (note != null && book != null) {
            note.setBookTitle(book.getBookTitle());
            note.setBookAuthor(book.getBookAuthor());
            note.setBookCoverUrl(book.getBookCoverURL());
            // Book origin 0 or 1 is stored as "1". Every other origin is stored as "0".
            if (book.getBookFrom() == 1 || book.getBookFrom() == 0) {
                note.setBookFrom("1");
            } else {
                note.setBookFrom("0");
            }
            note.setBookId(book.getBookID());
            // Op state 0 is used for new and changed notes. Deletion instead saves op state 2 and
            // keeps the row.
            note.setOpState(0);
            note.setLastModifyTime(System.currentTimeMillis());
        }
    }

    @Override
    public void onUnderline(String text, Note note) {
        note.setActionType(2);
        note.setCreateTime(System.currentTimeMillis());
        note.setBookId(getCurrentBook().getBookID());
        fillNoteFields(note);
        if (bookNoteDao != null) {
            try {
                bookNoteDao.saveOrUpdate(note);
                // The underline is registered with the page builder before the reload, so the
                // redrawn page shows it.
                PageBuilder.addNote(note);

                reloadCurrentPage(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onTranslate(String text) {
        if (text == null || text.trim().length() == 0) return;
        if (NetworkUtil.isAvailable(this)) {
            startActivity(TranslationActivity.createIntent(this, cleanText(text)));
        } else {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
        }
    }

    /**
     * Strips markup rather than decoding it. Numeric entities vanish entirely, and full-width
     * spaces are removed. For example, "A&amp;B##p#&#38;" becomes "AB".
     */
    private static String cleanText(String t) {
        t = t.replaceAll("&([.]);", "");
        t = t.replace("&amp;", "");
        t = t.replace("&quot;", "");
        t = t.replace("\\”", "");
        t = t.replaceAll("　", "");
        t = t.replaceAll("##p#", "");
        t = t.replaceAll("&#(\\d+);", "");
        return t;
    }


    @Override
    public void onShareText(String text) {
        // The selected text is kept in chapterTitle for the share view.
        chapterTitle = text;
        Logger.e(tag, "onShareClick(),text=" + text);
        // The book detail is loaded first when it is not cached yet. Otherwise the share view is
        // built for the currently checked layout.
        if (StringUtil.isEmpty(bookDetailText)) {
            loadBookDetail();
        } else {
            inflateShareView(shareRadioGroup.getCheckedRadioButtonId());
        }
    }

    @Override
    public void onDeleteNote(Note _note) {
        if (bookNoteDao != null) {
            try {
                _note.setOpState(2);
                _note.setLastModifyTime(System.currentTimeMillis());
                bookNoteDao.saveOrUpdate(_note);
                PageBuilder.removeNote(_note.getRid());
                reloadCurrentPage(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void loadBookDetail() {
        Book currentBook = getCurrentBook();
        if (currentBook != null) {
            // Imported books use the share URL directly. Other books fetch the detail text first.
            if (currentBook.isImportedBook()) {
                bookDetailText = ReadingHelper.getShareUrl();
                inflateShareView(shareRadioGroup.getCheckedRadioButtonId());
            } else {
                String url = "http://m.bookapp.example/main-android/detail/" + currentBook.getBookID();
                final String finalUrl = url;
                ShareUrlTask getDetailTask = new ShareUrlTask(this, finalUrl) {
                    @Override
                    protected void onSuccess(Object ret) throws Exception {
                        applyDetail((String) ret);
                    }

                    @Override
                    protected void onPreExecute() throws Exception {
                        super.onPreExecute();
                        BookReadingActivityNew.this.showProgressDialog("");
                    }

                    protected void applyDetail(String ret) throws Exception {
                        super.onSuccess(ret);
                        // An empty result keeps the previous bookDetailText.
                        if (StringUtil.isNotEmpty(ret)) bookDetailText = ret;
                    }

                    @Override
                    protected void onFinally() throws RuntimeException {
                        super.onFinally();
                        BookReadingActivityNew.this.closeProgressDialog();
                        // The share view is inflated in onFinally, so it appears whether the fetch
                        // succeeded or failed.
                        inflateShareView(shareRadioGroup.getCheckedRadioButtonId());
                    }
                };
                getDetailTask.execute();
            }
        }
    }



    /**
     * Pages with notes go through speakQueue, which starts playback only in auto-speak mode. A
     * chapter or book end without notes goes through speak(null), which hands off to
     * onSpeakQueueEmpty so playback can move on.
     */
    private void speakCurrentPage() {
        if (speechSynthesizer == null) return;
        if (!speechSynthesizer.isReady()) return;
        PageInfo current = readerView.getCurPageInfo();
        Queue<Note> nQueue = current.getSpeakNotes();
        if (nQueue != null && nQueue.size() > 0) {
            speakQueue(nQueue);
        } else if (current.isChapterEnd() || current.isBookEnd()) {
            speak((Queue<Note>) null, true);
        }
    }



    private void speakQueue(Queue<Note> nQueue) {
        if (speechSynthesizer != null && speechSynthesizer.isReady()) {
            boolean force = speechSynthesizer.isAutoSpeak();
            speak(nQueue, force);
        }
    }



    private void sendPlayEvent() {
        sendEvent(new Event(findLocation(AudioPlayService.class), SettingService.eventCodeD));
    }



    /**
     * Stops the engine and re-feeds the current page's notes with force, so speech restarts from
     * the top of the page. With no notes it simply stays stopped.
     */
    private void restartSpeech() {
        if (speechSynthesizer != null && speechSynthesizer.isReady()) {
            speechSynthesizer.stop();
            PageInfo curPageInfo = readerView.getCurPageInfo();
            Queue<Note> nQueue = curPageInfo.getSpeakNotes();
            if (nQueue != null && nQueue.size() > 0) {
                speak(curPageInfo.getSpeakNotes(), true);
            }

        }
    }




    /**
     * A null or empty queue never reaches the engine; it is handed to onSpeakQueueEmpty instead.
     */
    private void speak(Queue<Note> nQueue, boolean force) {

        if (speechSynthesizer == null || !speechSynthesizer.isReady()) return;
        if (nQueue == null || nQueue.size() == 0) {
            onSpeakQueueEmpty(null, this);
            return;
        }

        // Flagged before the notes are replaced, so listeners can tell the queue was swapped.
        audioChanged.set(true);
        speechSynthesizer.setNotes(nQueue);
        // Without force the notes are only queued. The highlight redraw and playback happen only
        // when forced.
        if (force) {
            // Redraws with the speaking note before playback starts, so the highlight matches the
            // audio from the first word.
            readerView.reDraw(speechSynthesizer.getSpeakingNote());
            int fCode = speechSynthesizer.startSpeaking();
            // Any non-zero code is a failure. 21001 has its own handler, and any other code is
            // shown in a toast.
            if (fCode != 0) {
                if (fCode == 21001) {
                    SpeechSynthesizer.handleSpeakError(this);
                } else {
                    ToastUtil.show(this, "语音合成失败,错误码: " + fCode);
                }
            } else {
                // The play event is sent only after a successful start.
                sendPlayEvent();
            }
        }

        // Runs in both the forced and the queued-only case, so the icon follows the synthesizer
        // state either way.
        refreshPlayIcon();
    }




    private void startSpeech(LinkedBlockingQueue<Note> initnQueue) {
        // The previous engine is destroyed first, so two engines never run at once.
        if (speechSynthesizer != null) {
            speechSynthesizer.destroy();
        }

        // On API 23 and later, speech needs the WRITE_SETTINGS grant. The request is made only
        // while permissionRequested is unset, and no engine is built until the grant exists.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                if ((!permissionRequested.get())) requestWriteSettings(110, "语音功能");
                return;
            }
        }

        // The listener is reused across restarts.
        if (readerState == null)
            readerState = new SpeechSynthesisListener(this);
        speechSynthesizer = new SpeechSynthesizer(getApplicationContext(), readerState,

                new SpeechInitCallback(initnQueue, BookReadingActivityNew.this));
        // Posts eventCodeW 3000 ms after the engine is created.
        this.sendEmptyMessageDelayed(SettingService.eventCodeW, 3000L);

    }



    private void pauseSpeech() {
        if (speechSynthesizer == null) return;
        if (!speechSynthesizer.isReady()) return;
        speechSynthesizer.pause();
    }



    private boolean isSpeechServiceInstalled() {
        boolean status = false;
        try {
            status = getSpeechUtility().checkServiceInstalled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }



    /**
     * Creates the utility lazily with the application context. Later calls return the existing
     * instance.
     */
    public static SpeechUtility getSpeechUtility() {
        if (SpeechUtility.getUtility() == null) {
            SpeechUtility.createUtility(SupperApplication.getInstance(), "appid=YOUR_APP_ID");
        }
        return SpeechUtility.getUtility();
    }



    // Turns the page by simulating a tap near the bottom-right (forward) or top-left (backward) corner.
    public void simulatePageTurn(final boolean forward) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                int x;
                int y;
                if (forward) {
                    // One pixel in from the far corner keeps the tap on screen. On a 1080x1920
                    // screen it lands at 1079,1919.
                    x = SupperApplication.getScreenWidth() - 1;
                    y = SupperApplication.getScreenHeight() - 1;
                } else {
                    x = 1;
                    y = 1;
                }
                MotionEvent downEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
                MotionEvent upEvent = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                // Both events are dispatched synchronously on the UI thread. They are recycled
                // only afterwards.
                readerView.onTouchEvent(downEvent);
                readerView.onTouchEvent(upEvent);
                downEvent.recycle();
                upEvent.recycle();
            }
        });
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The menu key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleBottomMenu();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys turn pages only when speech is not playing and volume-key mode is 1.
            // Volume down goes forward, volume up goes back. Otherwise the system changes the
            // volume.
            if (speechSynthesizer == null || !speechSynthesizer.isReady() || !speechSynthesizer.isSpeaking()) {

                if (currentStyle != null && currentStyle.getVolumeKeyMode() == 1) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        simulatePageTurn(true);
                    } else {
                        simulatePageTurn(false);
                    }
                    return result;
                }

            }
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (styleRoot.getVisibility() == View.VISIBLE) {
                styleRoot.setVisibility(View.GONE);
            } else if (selectionMenu.getVisibility() == View.VISIBLE) {
                hideSelectionMenu(new String[0]);
            } else if (bottomMenuRoot.getVisibility() == View.VISIBLE) {
                toggleBottomMenu();
            } else if (yuyinMenuRoot.getVisibility() == View.VISIBLE) {
                yuyinMenuRoot.setVisibility(View.GONE);
            } else if (guideLayout.getVisibility() == View.VISIBLE) {
                hideGuideLayout();
            } else if (shareScrollView.getChildCount() > 0) {
                clearShareViews();
            } else {
                handleBack();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }



    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In volume-key mode 1, the key-up for volume keys is also consumed, even while speaking.
        // This keeps the system from acting on the second half of a press.
        if (currentStyle == null || currentStyle.getVolumeKeyMode() != 1) {
            return super.onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }




    private void clearShareViews() {
        // The drawable is cleared before the bitmap is recycled, so the ImageView never draws a
        // recycled bitmap.
        if (bgImage != null) {
            bgImage.setImageDrawable(null);
        }
        if (shareScrollView.getChildCount() > 0)
            shareScrollView.removeAllViews();
        if (shareBitmap != null) shareBitmap.recycle();
        shareRootLayout.setVisibility(View.GONE);
    }



    @Override
    protected void onNetworkStateChanged(NetworkState networkState) {
        if (networkState.isAvailable()) {
            Logger.d(tag, "当前网络可用,类型:" + networkState.getNetWorkType().name());
        } else {
            // On losing the network while speaking, the engine is interrupted and stopped, and the
            // current page is re-fed. The field is cleared afterwards in both outcomes. Later
            // speech calls then see no synthesizer until startSpeech builds a new one.
            if (this.speechSynthesizer != null) {
                if (this.speechSynthesizer.isSpeaking()) {
                    try {
                        speechSynthesizer.interrupt();
                        speechSynthesizer.stop();
                        PageInfo curPageInfo = readerView.getCurPageInfo();
                        Queue<Note> nQueue = curPageInfo.getSpeakNotes();
                        if (nQueue != null && nQueue.size() > 0) {
                            speak(curPageInfo.getSpeakNotes(), true);
                        }
                    } catch (Exception e) {
                        try {
                            speechSynthesizer.stop();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    speechSynthesizer = null;
                }
            }
        }
    }



    private void showPopupMenu() {
        preparePopupMenu();
        View contentView = inflater.inflate(R.layout.popup_book_reading_menu, null);

        // The width is 5 dp in pixels times 23. At density 3.0 that is 15 × 23 = 345 px.
        int width = DensityUtil.dip2px(this, 5.0F) * 23;

        View searchTv = contentView.findViewById(R.id.popup_book_reading_menu_search_tv);
        View marketTv = contentView.findViewById(R.id.popup_book_reading_menu_market_tv);
        View downloadTv = contentView.findViewById(R.id.popup_book_reading_menu_download_chapters);
        View detailTv = contentView.findViewById(R.id.popup_book_reading_menu_book_detail);
        View shareTv = contentView.findViewById(R.id.popup_book_reading_menu_share);
        View maoreTv = contentView.findViewById(R.id.popup_book_reading_menu_more_setting);
        ViewGroup booktLayout = (ViewGroup) contentView.findViewById(R.id.popup_book_reading_menu_book_layout);

        if (getCurrentBook().isDownloadBook()) {
            booktLayout.setVisibility(View.VISIBLE);
        } else {
            booktLayout.setVisibility(View.GONE);
        }

        try {
            // Chapter download is offered only for online books that are not sold as a whole, and
            // only on version code 5461 or later. Otherwise the first child of the book layout is
            // hidden as well.
            if (getCurrentBook() != null && getCurrentBook().isOnLineBook() && !getCurrentBook().isNeedBuyAll() && SettingService.getVersionCode() >= 5461) {
                downloadTv.setVisibility(View.VISIBLE);
            } else {
                booktLayout.getChildAt(0).setVisibility(View.GONE);
                downloadTv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        downloadTv.setOnClickListener(this);
        searchTv.setOnClickListener(this);
        shareTv.setOnClickListener(this);
        detailTv.setOnClickListener(this);
        marketTv.setOnClickListener(this);
        maoreTv.setOnClickListener(this);
        // Any open popup is dismissed before it is replaced, so only one is ever shown.
        if (popupMenu != null) {
            dismissMenuPopup();
        }
        popupMenu = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissMenuPopup();
            }
        });

        // The popup is given a non-null background so that, being focusable, it can close on
        // outside touch on older platform versions.
        popupMenu.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupMenu.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // This x offset aligns the popup's right edge with the right edge of the screen.
        int xoff = SupperApplication.getScreenWidth() - width;

        popupMenu.showAsDropDown(bottomMenuTop, xoff, 0);
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                animateMoreIconBackward();
            }
        });
        ThemeManager.getInstance().applyTheme(contentView);
    }



    private void ensureBuyHistory(final ChapterSelectRunnable runnable) {
        final Book book = getCurrentBook();
        // The runnable runs immediately for a null, non-online or free book (score 0 or less), or
        // when purchase history is already cached.
        if (book == null || book.getBookType() != Book.BookType.ONLINE || book.getBookScore() <= 0.0F) {
            runnable.run();
            return;
        }
        if (getBuyHistory() != null && getBuyHistory().size() > 0) {
            runnable.run();
            return;
        }
        new LoadBuyedMapTask(this, book.getBookID(), LoadType.load_by_auto) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                onBuyHistoryLoaded((HashMap) t);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // The runnable runs in onFinally, so chapter selection proceeds even when loading
                // the history fails.
                super.onFinally();
                try {
                    runnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onBuyHistoryLoaded(HashMap<String, String> hashMap) throws Exception {
                super.onBuyHistoryLoaded(hashMap);
                // The buy button is hidden only for whole-book purchases, once some history
                // exists.
                if (BookReadingActivityNew.getBuyHistory() != null && BookReadingActivityNew.getBuyHistory().size() > 0
                        && book.isNeedBuyAll()) {
                    BookReadingActivityNew.this.setBuyButtonVisible2(false, "loadBuyHistoryByBookId()");
                }

            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();
    }



    /**
     * Never returns null: an empty map is created on first use.
     */
    public static HashMap<String, String> getBuyHistory() {
        synchronized (settingsLock) {
            if (settingsCache == null) {
                settingsCache = new HashMap<>();
            }
            return settingsCache;
        }
    }



    public static void clearBuyHistory() {
        if (getBuyHistory() != null) {
            getBuyHistory().clear();
        }
        settingsCache = null;
    }



    public void setBookStatus(BookStatus bookStatus) {
        this.bookState = bookStatus;
    }



    private void resetBookStatus() {
        this.bookState = BookStatus.unknow;
    }



    private void checkBookExists(Book book) {
        // Imported books count as present without a network check. Other non-online books stay
        // unknown.
        if (book != null && book.isImportedBook()) {
            bookState = BookStatus.exists;
            return;
        }
        if (book.getBookType() != Book.BookType.ONLINE) {
            bookState = BookStatus.unknow;
            return;
        }

        new CheckBookExistsTask(this, book) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                applyExists((Boolean) t);
            }

            @Override
            public Object run() throws Exception {
                return checkExists();
            }

            @Override
            public Boolean checkExists() throws Exception {
                // The status is set on the task's worker path and set again in onSuccess from the
                // returned result.
                boolean exists = bookExists();
                BookReadingActivityNew.this.setBookStatus(exists ? BookStatus.exists : BookStatus.unexists);
                return super.checkExists();
            }

            protected void applyExists(Boolean t) throws Exception {
                super.onSuccess(t);
                boolean exists = t;
                BookReadingActivityNew.this.setBookStatus(exists ? BookStatus.exists : BookStatus.unexists);
                // After the status update, the task's chapter list is stored and each chapter is
                // handed to the download starter.
                BookReadingActivityNew.this.chapterList2 = getChapters();
                BookReadingActivityNew.this.syncPendingNotes();
            }
        }.execute();
    }



    private void syncPendingNotes() {
        // A null or empty chapter list starts nothing. A logged-out user is passed as an empty
        // user id.
        if (chapterList2 != null && chapterList2.size() != 0) {
            User user = AccountUtils.getUser();
            String userId = user != null ? user.getUserID() : "";
            Book book = getCurrentBook();
            for (Chapter chapter : chapterList2) {
                DownloadTask.addToDownload(BaseApplication.getDefaultMessageSender(), null, chapter, userId, book);
            }
        }
    }



    /**
     * Requires getCurrentBook() to be non-null.
     */
    private boolean isChapterCached(Chapter chapter) {
        String resPath = AnalyticsUtil.getChapterFilePath(getCurrentBook().getBookID(), chapter.getId());
        File file = new File(resPath);
        // A missing file, a directory, or a file of 10 bytes or fewer all count as not cached.
        return file.exists() && file.isFile() && file.length() > 10;
    }



    private void checkIsBought(String bookId, final ChapterSelectRunnable callback) {
        new CheckBoughtTask(this, bookId) {
            @Override
            protected void onSuccess(Boolean aBoolean) throws Exception {
                onChecked(aBoolean);
            }

            protected void onChecked(Boolean o) throws Exception {
                Book book = getCurrentBook();
                // A VIP book hides the buy button while the user has free VIP time left, whatever
                // the check returned.
                if (book != null && book.isVip()) {
                    VipInfo info = AccountUtils.getVipInfo();
                    if (info != null && info.getVipFreeTime() > 0) {
                        setBuyButtonVisible2(false, "checkIsBuyedForOld()");
                        return;
                    }
                }

                // A null result counts as not bought.
                if (o == null || !o) {
                    setBuyButtonVisible2(true, "checkIsBuyedForOld()");
                } else {
                    setBuyButtonVisible2(false, "checkIsBuyedForOld()");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                callback.run();
            }
        }.execute();
    }



    /**
     * Prompts for installation when the speech service is missing. It starts a new session when
     * the engine is absent or not ready, and restarts it when the engine is ready but silent.
     * Speech that is already playing is left alone. In every case except the install prompt, the
     * bottom menu is toggled.
     */
    private void startOrResumeSpeech() {
        if (!isSpeechServiceInstalled()) {
            SpeechSynthesizer.showInstallPrompt(this);
            return;
        }
        if (speechSynthesizer == null || !speechSynthesizer.isReady()) {
            startSpeech((LinkedBlockingQueue) null);
        } else {
            if (speechSynthesizer != null && !speechSynthesizer.isSpeaking()) {
                restartSpeech();
            }
        }
        toggleBottomMenu();
    }



    @Override
    public void finish() {
        // Android applies overridePendingTransition only when it is called right after finish(),
        // so the order matters. A4 == 1 switches to the fade animations.
        super.finish();
        int isWatchChapterAd = AccountUtils.getUploadConfig().getA4();
        if (isWatchChapterAd == 1) {
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
    }



    /**
     * Returns null for any value other than 15, 30, 60 or 90.
     */
    private RadioButton radioForMinutes(int minutes) {
        if (minutes == 15)
            return timer15Button;
        if (minutes == 30)
            return timer30Button;
        if (minutes == 60)
            return yuyinTime60Radio;
        if (minutes == 90)
            return time90Button;
        return null;
    }




    /**
     * A single-thread executor is created lazily. resetTimer(true) shuts it down and nulls it, so
     * the next start creates a fresh one.
     */
    private void ensureTimerExecutor() {
        if (this.scheduler == null)
            this.scheduler = new ScheduledThreadPoolExecutor(1);
    }



    /**
     * Cancels any running countdown and restores the labels before starting. The new task runs at
     * once and then every second. A scheduling failure is printed, and no timer runs.
     */
    private void startTimer(int minutes) {
        resetTimer(false);
        ensureTimerExecutor();
        try {
            this.scheduledFuture = scheduler.scheduleAtFixedRate(new CountdownTask(minutes), 0, 1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * With all == false, only the pending countdown is cancelled. The executor and radio checks
     * are kept. With all == true, the executor is shut down and every radio is unchecked. The
     * labels and autoTurnTime are reset in both cases.
     */
    private void resetTimer(boolean all) {
        if (this.scheduledFuture != null) {
            try {
                this.scheduledFuture.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (all) {
            if (this.scheduler != null) {
                try {
                    this.scheduler.shutdownNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.scheduler = null;
            this.timer15Button.setChecked(false);
            this.timer30Button.setChecked(false);
            this.yuyinTime60Radio.setChecked(false);
            this.time90Button.setChecked(false);
        }
        this.timer15Button.setText("15分钟");
        this.timer30Button.setText("30分钟");
        this.yuyinTime60Radio.setText("60分钟");
        this.time90Button.setText("90分钟");
        autoTurnTime.set(0);
    }




    private void refreshReaderDraw() {

        // Acts only while speech is playing: it pauses, applies the current note to the engine,
        // and redraws the reader at that note. It resumes only when such a note exists.
        if (speechSynthesizer != null && speechSynthesizer.isSpeaking()) {
            speechSynthesizer.pause();

            com.pelverix.model.Note localNote = this.speechSynthesizer.getCurrentNote();
            if (localNote != null) {
                this.speechSynthesizer.applyNote(localNote);
                this.readerView.reDraw(localNote);
                this.speechSynthesizer.resume();
            }
        }

    }



    /**
     * The same callback serves three radio groups, told apart by identity.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        if (radioGroup == timerRadioGroup) {
            int minutes = 0;
            if (checkId == R.id.layout_reader_yuyin_time_15) {
                minutes = 15;
                timer15Button.setChecked(true);
            } else if (checkId == R.id.layout_reader_yuyin_time_30) {
                minutes = 30;
                timer30Button.setChecked(true);
            } else if (checkId == R.id.layout_reader_yuyin_time_60) {
                minutes = 60;
                yuyinTime60Radio.setChecked(true);
            } else if (checkId == R.id.layout_reader_yuyin_time_90) {
                minutes = 90;
                time90Button.setChecked(true);
            }
            // An unknown id leaves minutes at 0, so no timer starts and no event is recorded.
            if (minutes > 0) {
                startTimer(minutes);
                Map<String, String> bfdParamsMap = new HashMap<>();
                bfdParamsMap.put("Speaking_TimeInterval", minutes + "");
                AppUtils.recordEvent(this, "Speaking_TimeInterval", bfdParamsMap);
            }
        } else if (radioGroup == bgRadioGroup) {
            applyShareStyle();
        } else if (radioGroup == shareRadioGroup) {
            inflateShareView(checkId);
        }
    }



    private void setupVoiceViews() {
        this.chapterTexts.put(this.speaker1View.getId(), this.speaker1View);
        this.chapterTexts.put(this.speaker2View.getId(), this.speaker2View);
        this.chapterTexts.put(this.speakerTextView.getId(), this.speakerTextView);
        this.speakerMoreView.setOnClickListener(this);
        this.speaker1View.setOnClickListener(this);
        this.speaker2View.setOnClickListener(this);
        this.speakerTextView.setOnClickListener(this);
        this.pageNextButton.setOnClickListener(this);
        this.pagePreButton.setOnClickListener(this);
        this.playPauseButton.setOnClickListener(this);
    }



    public void selectVoice(TextView view, boolean isDb) {

        // Nothing happens when isDb is false. An empty tag marks a hidden speaker slot, so
        // selection stops there.
        if (isDb) {
            String lastVoiceName = (String) chapterTexts.get(view.getId()).getTag();
            if (StringUtil.isEmpty(lastVoiceName)) return;
            lastChapterKey = lastVoiceName;
            if (this.speechSynthesizer != null)
                this.speechSynthesizer.setVoice(lastChapterKey);
            refreshReaderDraw();
            int cnt = chapterTexts.size();
            for (int i = 0; i < cnt; i++) {
                TextView chapterText = chapterTexts.valueAt(i);
                if (chapterText.getId() == view.getId()) {
                    chapterText.setSelected(true);
                } else {
                    chapterText.setSelected(false);
                }
            }
            Map<String, String> bfdParamsMap = new HashMap<String, String>();
            bfdParamsMap.put("Speaking_VoiceName", lastVoiceName);
            AppUtils.recordEvent(this, "Speaking_VoiceName", bfdParamsMap);
        }
    }




    private void saveSpeaker(String speaker) {
        AccountUtils.saveSpeaker(speaker);
    }



    private void loadSpeakers() {
        SpeechUtility speechUtility = SpeechUtility.getUtility();
        if (speechUtility == null) {
            return;
        }
        String json = speechUtility.getParameter("tts");
        if (StringUtil.isEmpty(json))
            return;
        Gson gson = GsonUtil.getGson();
        TtsResponse ttsResponse = null;
        try {
            ttsResponse = gson.fromJson(json, new TypeToken<TtsResponse>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (ttsResponse == null || ttsResponse.getResult() == null)
            return;
        List<SpeakerInfo> speakerList = ttsResponse.getResult().getTts();

        if (speakerList == null || speakerList.size() == 0)
            return;

        int cnt = speakerList.size();

        Map<String, SpeakerInfo> speakerInfoMap = new HashMap<String, SpeakerInfo>();
        StringBuilder sb = new StringBuilder();
        String defaultSpeakerFromServer = null;
        // Walking the list backwards means that, when several speakers are flagged "1", the one
        // with the lowest index wins. When two entries share a name, the lowest index also wins in
        // the map. The nicknames are logged in reverse order.
        for (int i = cnt - 1; i >= 0; --i) {
            SpeakerInfo speakerInfo = speakerList.get(i);
            speakerInfoMap.put(speakerInfo.getName(), speakerInfo);
            if ("1".equals(speakerInfo.getSelected())) {
                defaultSpeakerFromServer = speakerInfo.getName();
            }
            sb.append(speakerInfo.getNickname() + ",");
        }

        Logger.e(
                tag,
                "speakerList.size()=" + cnt + ",speakerList=" + sb.toString());

        // Fallback when no server entry is flagged as selected.
        if (defaultSpeakerFromServer == null) {
            defaultSpeakerFromServer = "xiaojing";// 默认发言人
        }
        String lastDefaultSpeaker = AccountUtils.getCurrentSpeaker();// 获取最近一次发言人
        // The stored speaker is written only when it differs from the server default.
        if (!defaultSpeakerFromServer.equals(lastDefaultSpeaker)) {
            AccountUtils.setCurrentSpeaker(defaultSpeakerFromServer);
            saveSpeaker(defaultSpeakerFromServer);
        }
        // A voice restored from saved state, or picked earlier in this session, is kept. Only an
        // empty key takes the server default.
        if (StringUtil.isEmpty(lastChapterKey)) {
            lastChapterKey = defaultSpeakerFromServer;
        }

        if (this.speechSynthesizer != null)
            this.speechSynthesizer.setVoice(lastChapterKey);

        List<String> needShowSpeaker = AccountUtils.getSpeakerList();

        // An empty stored list is seeded with the default before the map is built from it.
        if (needShowSpeaker.size() == 0) {
            saveSpeaker(defaultSpeakerFromServer);
        }

        Map<String, String> lastSpeakerMap = AccountUtils.buildSpeakerMap(needShowSpeaker);

        // Tops the shown list up to three names, in server order, skipping names it already holds.
        // A list that already has three or more is left as it is.
        if (needShowSpeaker.size() < 3) {
            for (int i = 0; i < cnt; ++i) {
                String speaker = speakerList.get(i).getName();
                if (needShowSpeaker.size() < 3 && !lastSpeakerMap.containsKey(speaker)) {
                    needShowSpeaker.add(speaker);
                    lastSpeakerMap.put(speaker, speaker);
                }
                if (needShowSpeaker.size() >= 3) {
                    break;
                }
            }
        }

        // Takes the server default out wherever it sits and puts it back at index 0, so it appears
        // exactly once and always first. The list can then hold four names, but only the first
        // three are shown below.
        if (lastSpeakerMap.containsKey(defaultSpeakerFromServer)) {
            needShowSpeaker.remove(defaultSpeakerFromServer);
        }
        needShowSpeaker.add(0, defaultSpeakerFromServer);

        lastSpeakerMap.put(defaultSpeakerFromServer, defaultSpeakerFromServer);

        boolean isRunning = speechSynthesizer != null && speechSynthesizer.isSpeaking();

        Logger.e(
                tag,
                "defaultSpeaker=" + defaultSpeakerFromServer + ",curTmpSpeaker="
                        + lastChapterKey + ",isRunning=" + isRunning);
        // Assumes chapterTexts holds at least three views, as setupVoiceViews puts in. A slot with
        // no matching SpeakerInfo is hidden and given an empty tag, which selectVoice treats as
        // "nothing to select".
        for (int i = 0; i < 3; i++) {
            TextView speakView = chapterTexts.valueAt(i);
            SpeakerInfo speaker = null;
            if (i < needShowSpeaker.size()) {
                speaker = speakerInfoMap.get(needShowSpeaker.get(i));
            }
            if (speaker == null) {
                speakView.setVisibility(View.INVISIBLE);
                speakView.setText("");
                speakView.setTag("");
            } else {
                speakView.setVisibility(View.VISIBLE);
                speakView.setText(speaker.getNickname());
                speakView.setTag(speaker.getName());
            }
            // While speech is running, the voice picked for this session is highlighted. Otherwise
            // the server default is highlighted. The name match ignores case.
            String test = defaultSpeakerFromServer;
            if (isRunning && StringUtil.isNotEmpty(lastChapterKey)) {
                test = lastChapterKey;
            }
            if (speaker != null && test.equalsIgnoreCase(speaker.getName())) {
                speakView.setSelected(true);
            } else {
                speakView.setSelected(false);
            }
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Guards against a null bundle before adding the voice key.
        if (outState == null) {
            outState = new Bundle();
        }
        // Only a non-empty voice key is saved. An empty one leaves the bundle without the entry.
        if (StringUtil.isNotEmpty(lastChapterKey)) {
            outState.putString("cur_tmp_speaker", this.lastChapterKey);
        }
        super.onSaveInstanceState(outState);
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores only when no voice is set yet, so a voice chosen after creation is not
        // overwritten.
        if (savedInstanceState != null && StringUtil.isEmpty(lastChapterKey)) {
            lastChapterKey = savedInstanceState.getString("cur_tmp_speaker");
        }
    }



    /**
     * Requires speechSynthesizer to be non-null. Shows the play icon while paused and the pause
     * icon otherwise, then tints it to match night or day mode.
     */
    private void refreshPlayIcon() {
        if (speechSynthesizer.isPaused()) {
            playPauseButton.setImageResource(R.drawable.yunyin_play);
        } else {
            playPauseButton.setImageResource(R.drawable.yunyin_pause);
        }
        if (ReadStyle.isNightMode()) {
            playPauseButton.setColorFilter(getResources().getColor(R.color.ls_b_r_img_col_night));
        } else {
            playPauseButton.setColorFilter(getResources().getColor(R.color.col_353C46));
        }
    }



    /**
     * Builds the extra data passed to the advert landing page. KEY_FROM_URL_PARAMS is added only
     * when buildPageParams() returns a non-empty map, serialised as JSON.
     */
    private Map<String, String> buildAdvertParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("_s_from_m_address_e_", AppPage.yu_du.name());
        params.put("KEY_FROM_PAGE_HISTORY", SupperActivity.getPageHistory(getIntent(), null));
        Map<String, Object> pageParams = buildPageParams();
        if (pageParams != null && pageParams.size() > 0) {
            params.put("KEY_FROM_URL_PARAMS", GsonUtil.getGson().toJson(pageParams));
        }
        return params;
    }



    @Override
    public void onClick(View v) {
        // Stays 0 when the page has no chapter index and the reader has no current record. It
        // becomes -1 when there is no readerView or when the lookup throws.
        int serverChapterIndex = 0;
        if (v.getId() == R.id.popup_book_reading_menu_more_setting) {
            dismissMenuPopup();
            startActivity(BookReadSetting.createIntent(this, currentStyle, getCurrentBook()));
        } else if (v.getId() == R.id.popup_book_reading_menu_download_chapters) {
            String currentChapterId = null;
            try {
                if (readerView == null) {
                    serverChapterIndex = -1;
                } else {
                    int pageChapterIndex = -1;
                    PageInfo pageInfo = readerView.getCurPageInfo();
                    if (pageInfo != null) {
                        currentChapterId = pageInfo.getChapterId();
                        ReadRecord rd = pageInfo.getReadRecord();
                        if (rd != null) {
                            pageChapterIndex = rd.getChapterIndex();
                        }
                    }
                    // The current page's record wins. The reader-wide record is used only when the
                    // page gave no index.
                    if (pageChapterIndex != -1) {
                        serverChapterIndex = pageChapterIndex;
                    } else {
                        // fall back to the reader's current record when the page has no chapter index
                        ReadRecord rd = readerView.getCurrentReaderRecord();
                        if (rd != null)
                            serverChapterIndex = rd.getChapterIndex();
                    }
                }
            } catch (Exception e) {
                serverChapterIndex = -1;
                e.printStackTrace();
            }
            // A chapter id, when one is known, takes priority over the numeric index for the batch
            // download screen.
            if (StringUtil.isNotEmpty(currentChapterId)) {
                startActivity(BatchDownloadActivity.createIntent(this, getCurrentBook(), currentChapterId));
            } else {
                startActivity(BatchDownloadActivity.createIntent(this, getCurrentBook(), serverChapterIndex));
            }
        } else if (vipAdvertImage == v) {
            // The literal string "null" is reported when readerView or its page info is missing,
            // because the resulting exception is caught here.
            String adPosition = "null";
            try {
                adPosition = readerView.getCurPageInfo().getChapterId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatRecord r = buildEvent(ActionType.click, null, "去广告_button").addParamForAction("chapter_id", adPosition);
            UploadManager.addToDB(r);
            showRemoveAdvertPage();
        } else if (bannerCloseImage == v || bannerCloseLayout == v) {
            String adPosition = "null";
            try {
                adPosition = readerView.getCurPageInfo().getChapterId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatRecord r = buildEvent(ActionType.click, null, "关闭广告_button").addParamForAction("chapter_id", adPosition);
            r.addParamForAction("position", "底部");
            r.addParamForAction("book_id", getCurrentBook().getBookID());
            r.addParamForAction("source", GuideActivity.advTypeName(getBannerType()));
            UploadManager.addToDB(r);
            showOpenVipDialog(this);
        } else {
            // Menu, speech and share controls are handled below, after the parent class has seen
            // the click.
            super.onClick(v);
            final Book book = getCurrentBook();
            // Nothing happens until an advert config has been loaded.
            if (v == advertBannerImage) {
                if (advertConfig != null) {
                    reportMenuBannerClick(AdPlatform.self);
                    LandInfo landInfo = advertConfig.getLand();
                    landInfo.setTempIntentData(buildAdvertParams());
                    AdvertNavigator.navigate(this, landInfo);
                }
            } else if (v == audioEntrance) {
                String adPosition = "null";
                try {
                    adPosition = readerView.getCurPageInfo().getChapterId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatRecord r = buildEvent(ActionType.click, null, "幸运折扣_button").addParamForAction("chapter_id", adPosition);
                UploadManager.addToDB(r);
                startActivity(R1Activity.createIntent(this, "阅读界面-折扣入口"));
            } else if (v == closeButton) {
                String adPosition = "null";
                try {
                    adPosition = readerView.getCurPageInfo().getChapterId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatRecord r = buildEvent(ActionType.click, null, "关闭幸运折扣_button").addParamForAction("chapter_id", adPosition);
                UploadManager.addToDB(r);
                audioEntrance.setVisibility(View.GONE);
                AccountUtils.markDiscountEntryClosed();
            } else if (v == shareBottomLayout) {
                // clicks on the share layout itself are consumed here
            } else if (v == buyBookDialogLayout) {
                // Runs only while the flag is exactly 1, and decrementing it means a second tap
                // does nothing. The book is reopened only when the current page has no lines.
                if (chapterLoadFlag.get() == 1) {
                    chapterLoadFlag.decrementAndGet();
                    PageInfo pi = readerView.getCurPageInfo();
                    if (pi == null
                            || pi.getItems() == null
                            || pi.getItems().size() <= 0) {
                        openBook(createInitialProgress(), false, "onClick(buyBookDialogLayout)");
                    }
                }
            } else if (v.getId() == R.id.popup_book_reading_menu_book_detail) {
                AppUtils.trackEvent("Read_Nav_Click", "书籍详情");
                dismissMenuPopup();
                // The source tag joins class name, title, type name and origin with underscores,
                // for example "BookReadingActivityNew_Title_ONLINE_x".
                startActivity(BookDetailsActivity.createIntent(BookReadingActivityNew.this, book.getBookID(), book.getBookTitle(), BookReadingActivityNew.class.getSimpleName() + "_" + book.getBookTitle() + "_" + book.getBookType().name() + "_" + book.getBookFrom()));
                toggleBottomMenu();
            } else if (v == speaker1View || v == speaker2View || v == speakerTextView) {
                selectVoice((TextView) v, true);
            } else if (v == playPauseButton) {
                if (speechSynthesizer != null) {
                    if (speechSynthesizer.isSpeaking()) {
                        speechSynthesizer.pause();
                        AppUtils.trackEvent("Speaking_Operation", "暂停");
                    } else {
                        // Playback starts only from the paused or none state, and the engine is
                        // initialised first if needed. In any other non-speaking state the tap
                        // only redraws and refreshes the icon.
                        if (speechSynthesizer.isPaused() || speechSynthesizer.getState() == SpeechSynthesizer.SpeechState.none) {
                            boolean b = speechSynthesizer.isInitialized();
                            if (b)
                                speechSynthesizer.start();
                            else {
                                speechSynthesizer.init();
                                speechSynthesizer.start();
                            }
                            AppUtils.trackEvent("Speaking_Operation", "播放");
                        }
                    }
                    // Redraws using the current sentence after every play or pause change so the
                    // display matches the speech state.
                    readerView.reDraw(speechSynthesizer.getCurrentSentence());
                    refreshPlayIcon();
                }
            } else if (v == pagePreButton) {
                // The flag is set before the chapter changes, including when the tap only shows
                // the first-chapter toast.
                audioChanged.set(true);
                if (ReadStyle.isNightMode()) {
                    playPauseButton.setColorFilter(getResources().getColor(R.color.ls_b_r_img_col_night));
                } else {
                    playPauseButton.setColorFilter(getResources().getColor(R.color.col_353C46));
                }
                if (readerView != null && readerView.getHelper() != null) {
                    if (readerView.getHelper().isFirstChapter()) {
                        ToastUtil.show(this, "当前已是第一章");
                    } else {
                        ReadRecord record = readerView.getCurrentReaderRecord();
                        if (record != null) {
                            openChapterByIndex(record.getChapterIndex() - 1);
                            AppUtils.trackEvent("Speaking_Operation", "上一章");
                        }
                    }
                }
            } else if (v == pageNextButton) {
                audioChanged.set(true);
                if (ReadStyle.isNightMode()) {
                    playPauseButton.setColorFilter(getResources().getColor(R.color.ls_b_r_img_col_night));
                } else {
                    playPauseButton.setColorFilter(getResources().getColor(R.color.col_353C46));
                }
                if (readerView != null && readerView.getHelper() != null) {
                    if (readerView.getHelper().isLastChapter()) {
                        ToastUtil.show(this, "当前已是最后一章");
                    } else {
                        ReadRecord record = readerView.getCurrentReaderRecord();
                        if (record != null) {
                            openChapterByIndex(record.getChapterIndex() + 1);
                        }
                        // Tracked even when no current record exists and no chapter is opened. On
                        // the previous-chapter button, tracking happens only after a chapter is
                        // opened.
                        AppUtils.trackEvent("Speaking_Operation", "下一章");
                    }
                }
            } else if (v == shareCloseView) {
                clearShareViews();
            } else if (v == shareButton) {
                shareSelectedText();
            } else if (v == speakerMoreView) {
                // Speech is paused before the engine settings screen opens. Any failure from the
                // speech SDK is caught so the reader keeps running.
                try {
                    if (speechSynthesizer != null) {
                        speechSynthesizer.pause();
                    }
                    SpeechUtility.getUtility().openEngineSettings("tts");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (v == bottomMenuMore) {
                AppUtils.trackEvent("Read_Nav_Click", "更多");
                animateMoreIconForward();
                showPopupMenu();
            } else if (v.getId() == R.id.popup_book_reading_menu_market_tv) {
                AppUtils.trackEvent("Read_Nav_Click", "添加书签");
                dismissMenuPopup();
                addBookmark();
            } else if (v.getId() == R.id.popup_book_reading_menu_share) {
                AppUtils.trackEvent("Read_Nav_Click", "分享本书");
                dismissMenuPopup();
                menuHelper.reset();
                menuHelper.setBook(book);
                menuHelper.show();
                if (bottomMenuRoot.getVisibility() == View.VISIBLE) toggleBottomMenu();
            } else if (v.getId() == R.id.popup_book_reading_menu_search_tv) {
                AppUtils.trackEvent("Read_Nav_Click", "全文搜索");
                dismissMenuPopup();
                toggleBottomMenu();
                // Request code 114 identifies the search result when it returns to this activity.
                startActivityForResult(BookReadSearchActivity.createIntent(this, book), 114);
            } else if (v == fontSizeReduceView) {
                decreaseFontSize();
            } else if (v == fontSizePlusView) {
                increaseFontSize();
            } else if (v == bottomMenuDir) {
                AppUtils.trackEvent("Read_Tabbar_Click", "目录");
                ReadRecord lastRecord = readerView.getCurrentReaderRecord();
                if (lastRecord == null) {
                    ToastUtil.show(this, "helper 未初始化成功！");
                } else {
                    toggleBottomMenu();
                    // The chapter index seeds the directory's starting position. Request code 10
                    // identifies its result.
                    startActivityForResult(BookDirNewActivity.createIntent(this, book, lastRecord.getChapterIndex()), 10);
                }
            } else if (v == bottomMenuOptions) {
                AppUtils.trackEvent("Read_Tabbar_Click", "设置");
                PageInfo pageInfo = readerView.getCurPageInfo();
                CurlView.logPageInfoText(tag, pageInfo);
                toggleBottomMenu();
                toggleStyleLayout();
            } else if (v == bottomMenuYuyin) {
                AppUtils.trackEvent("Read_Tabbar_Click", "朗读");
                startOrResumeSpeech();
                AppUtils.onEvent(this, "Speaking_PV");
            } else if (v == commentsButton) {
                AppUtils.trackEvent("Read_Nav_Click", "评论");
                BookType bookType = book.getBookType();
                // Online books open the discussion for the current page's chapter. This assumes
                // readerView, its page info and its helper are all present. Local file formats
                // open the web community page, and every other type opens the book club.
                if (bookType == BookType.ONLINE) {
                    ReadRecord currentRecord = readerView.getCurPageInfo().getReadRecord();
                    String discussBookId = readerView.getHelper().getDiscussBookId(currentRecord.getChapterIndex());
                    String discussChapterId = readerView.getHelper().getDiscussChapterId(currentRecord.getChapterIndex());
                    AppUtils.trackEvent("Read_Nav_Click", "章节评论");
                    startActivity(BookReadChapterDiscussActivity.createIntent(BookReadingActivityNew.this, discussBookId, discussChapterId, book));
                } else if (bookType == BookType.EPUB || bookType == BookType.PDF || bookType == BookType.TXT || bookType == BookType.PDFV2 || bookType == BookType.EBK2 || bookType == BookType.UMD) {
                    // makeCheckTokenUrl builds the community URL for this book id.
                    String url = FeedbackConfig.makeCheckTokenUrl("http://m.reader.example/client/community/home/", book.getBookID());
                    startActivity(WebViewActivity.createIntent(BookReadingActivityNew.this, book.getBookTitle(), url, false));
                } else {
                    BookClubInfo clubInfo = new BookClubInfo(book.getBookID(), book.getBookDesc(), book.getBookTitle(), book.getBookCoverURL(), 0);
                    clubInfo.setCartoon(book.isCartoonBook());
                    startActivity(BookClubSpecialActivity.createIntent(BookReadingActivityNew.this, clubInfo, clubInfo.isCartoon()));
                }
                commentsCountView.setVisibility(View.GONE);
            } else if (v == nightView) {
                // Reads the theme before flipping it, so the tracked label and currentStyle both
                // use the state before the switch.
                boolean isNight = "night".equals(ThemeManager.getInstance().getCurrentTheme());
                AppUtils.trackEvent("Read_Tabbar_Click", isNight ? "白天" : "黑夜");
                String theme = isNight ? "day" : "night";
                ThemeManager.getInstance().setTheme(theme);
                sendEvent(new Event(EventType.any, SettingService.eventCodeSkinChanged));
                if (currentStyle != null) {
                    currentStyle.setNightMode(!isNight);
                }
                applyStatusBarStyle();
                toggleBottomMenu();
                // The action time is stamped before the page reloads.
                lastActionTime.set(System.currentTimeMillis());
                reloadPage(true);
            } else if (v == bottomMenuRoot) {
                toggleBottomMenu();
            } else if (v == styleRoot) {
                toggleStyleLayout();
            } else if (v == topLeftLayout) {
                handleBack();
            } else if (v == moreSettingText) {
                toggleStyleLayout();
                startActivity(BookReadSetting.createIntent(this, currentStyle, book));
            } else if (v == chapterNextView) {
                AppUtils.trackEvent("Read_Schedule_Click", "下一章");
                if (readerView != null && readerView.getHelper() != null) {
                    if (readerView.getHelper().isLastChapter()) {
                        ToastUtil.show(this, "当前已是最后一章");
                    } else {
                        ReadRecord record = readerView.getCurrentReaderRecord();
                        if (record != null) {
                            openChapterByIndex(record.getChapterIndex() + 1);
                        }
                    }
                }
            } else if (v == chapterPreView) {
                AppUtils.trackEvent("Read_Schedule_Click", "上一章");
                if (readerView != null && readerView.getHelper() != null) {
                    if (readerView.getHelper().isFirstChapter()) {
                        ToastUtil.show(this, "当前已是第一章");
                    } else {
                        ReadRecord record = readerView.getCurrentReaderRecord();
                        if (record != null) {
                            openChapterByIndex(record.getChapterIndex() - 1);
                        }
                    }
                }
            } else if (v == yuyinExitView) {
                resetReader();
            } else if (v == yuyinMenuRoot) {
                setAudioMenuVisible(false, 0);
            } else if (v == buyButton) {
                // Buy type: 1 for a book with a score of 0 or less. For a non-VIP book, or a user
                // without VIP free time, a whole-book purchase returns early, otherwise the type
                // is 5. For VIP users the type is 2 when the whole book must be bought, else 3.
                if (readerView != null && readerView.getHelper() != null) {
                    VipInfo vipInfo = AccountUtils.getVipInfo();
                    int buyType = -1;
                    if (book.getBookScore() <= 0) {
                        AppUtils.trackEvent("Read_Nav_Click", "批量下载");
                        buyType = 1;
                    } else if (!book.isVip() || vipInfo == null || vipInfo.getVipFreeTime() <= 0) {
                        if (book.isNeedBuyAll()) {
                            AppUtils.trackEvent("Read_Nav_Click", "整本购买");
                            gotoBuyWholeBook(book);
                            return;
                        }
                        AppUtils.trackEvent("Read_Nav_Click", "批量购买");
                        buyType = 5;
                    } else {
                        if (book.isNeedBuyAll()) {
                            AppUtils.trackEvent("Read_Nav_Click", "批量下载");
                            buyType = 2;
                        } else {
                            AppUtils.trackEvent("Read_Nav_Click", "批量下载");
                            buyType = 3;
                        }
                    }
                    if (book != null && book.isImportedBook()) {
                        setBuyButtonVisible2(false, "book.isImportedBook()");
                    }
                    updateBuyIcon();
                    // Type 1 shows the entry only for online books, and type 5 always shows it.
                    // For 2 and 3 it also needs !isNeedBuyAll() and an online book, so type 2,
                    // which is only set when isNeedBuyAll() is true, never shows the entry here.
                    if (buyType == 1 && book.getBookType() == BookType.ONLINE) {
                        showBuyEntry();
                    } else if (buyType == 2 || buyType == 3) {
                        if (!book.isNeedBuyAll() && book.getBookType() == BookType.ONLINE) {
                            showBuyEntry();
                        }
                    } else if (buyType == 5) {
                        showBuyEntry();
                    }
                }
            }
        }
    }



    private void restoreDiscountState() {
        if (getCurrentBook() == null)
            return;
        if (readerView == null)
            return;

        // A cached discount is reused. Otherwise reader info is requested, and onReaderInfoLoaded
        // shows the banner when it arrives.
        if (discountHolder.get() != null) {
            showDiscountBanner(discountHolder.get());
        } else {
            Bundle b = new Bundle();
            b.putString("cls_name", BookReadingActivityNew.class.getName());
            requestReaderInfo(b);
        }
    }



    private void showDiscountBanner(Discount discount) {

        if (discount != null && discount.isValid()) {
            if (AccountUtils.shouldHideDiscount()) {
                audioEntrance.setVisibility(View.GONE);
            } else {
                audioEntrance.setVisibility(View.VISIBLE);
                String eventKey = tracking.ActionType.view.name() + "_" + "幸运折扣_button";
                // The exposure event is recorded only once per key for the life of this activity.
                // extraParams stores only the key, with a placeholder value.
                if (!extraParams.containsKey(eventKey)) {
                    // 曝光
                    String chapterID = "null";
                    try {
                        chapterID = readerView.getCurPageInfo().getChapterId();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    UploadManager.addToDB(buildEvent(tracking.ActionType.view, null, "幸运折扣_button").addParamForAction("chapter_id", chapterID));

                    extraParams.put(eventKey, "-");
                }

                // Click listeners are attached only while the entrance is visible.
                audioEntrance.setOnClickListener(this);
                closeButton.setOnClickListener(this);
            }
        } else {
            audioEntrance.setVisibility(View.GONE);
        }
    }



    /**
     * Shows at most one toast, in priority order: global free, then limit-free for this book, then
     * a coupon for this book. Nothing is shown when none of these applies, or when the book is
     * null and global free is off.
     */
    private void showFreeToast() {

        String text = null;

        Book book = getCurrentBook();

        if (User.hasGlobalFree()) {
            View view = LayoutInflater.from(this).inflate(R.layout.toast_book_reading, null);
            TextView toastTextView = (TextView) view.findViewById(R.id.toast_book_reading_tv);
            text = "全场免费\n" + User.getFreeTimeOnGlobalFree();
            toastTextView.setText(text);
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(view);
            toast.show();
        } else {
            if (book != null) {
                if (LimitFreeTask.isLimitFree(book.getBookID())) {
                    long endTime = LimitFreeTask.getLimitFreeEndTime(book.getBookID());
                    View view = LayoutInflater.from(this).inflate(R.layout.toast_book_reading, null);
                    TextView toastTextView = (TextView) view.findViewById(R.id.toast_book_reading_tv);
                    text = "限时免费\n" + formatRemainingTime(endTime);
                    toastTextView.setText(text);

                    Toast toast = new Toast(this);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setView(view);
                    toast.show();
                } else {
                    if (GetBookShelfBannerTask.hasCoupon(book.getBookID())) {
                        View view = LayoutInflater.from(this).inflate(R.layout.toast_book_reading, null);
                        TextView toastTextView = (TextView) view.findViewById(R.id.toast_book_reading_tv);
                        String couponType = GetBookShelfBannerTask.getCouponType(book.getBookID());

                        if (StringUtil.isEmpty(couponType)) {
                            text = "已过期";
                        } else {
                            // "限免" is shown as "限时免费". Any other non-empty type is shown as
                            // "限时优惠", and an empty type is shown as "已过期".
                            couponType = couponType.equals("限免") ? "限时免费" : "限时优惠";
                            text = couponType + "\n" + book.getFreeTimeOnCoupon();
                        }

                        toastTextView.setText(text);

                        Toast toast = new Toast(this);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setView(view);
                        toast.show();
                    }
                }
            }

        }

    }



    /**
     * Formats the gap between endTime and the current time as days, hours and minutes. The
     * difference is taken as an absolute value, so no part is ever negative. For example, a gap of
     * 90,061,000 ms (86,400,000 + 3,600,000 + 60,000 + 1,000) gives "还剩1天1时1分", and the leftover
     * seconds are dropped.
     */
    private static String formatRemainingTime(long endTime) {
        long timeLong = SettingService.getSyncedTimeMillis();
        timeLong = Math.abs(endTime - timeLong);

        long dayLong = timeLong / (24 * 60 * 60 * 1000);
        long hourLong = timeLong % (1000 * 24 * 60 * 60) / (1000 * 60 * 60);

        long minLong = timeLong % (1000 * 24 * 60 * 60) % (1000 * 60 * 60) / (1000 * 60);

        return String.format(Locale.CHINA, "还剩%d天%d时%d分", dayLong, hourLong, minLong);
    }



    private void updateBuyIcon() {

        Book book = getCurrentBook();

        if (book == null || buyButton == null) {
            return;
        }

        try {
            VipInfo vipInfo = AccountUtils.getVipInfo();

            // A book with a score of 0 or less always shows the download icon.
            if (book.getBookScore() <= 0) {
                buyButton.setImageResource(R.drawable.ic_book_read_download);
            } else {
                // VIP books show the download icon while the user has VIP free time, and the buy
                // button is hidden when the whole book must be bought. All other cases show the
                // buy icon.
                if (book.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0) {
                    if (book.isNeedBuyAll()) {
                        buyButton.setImageResource(R.drawable.ic_book_read_download);
                        setBuyButtonVisible2(false, "updateBuyIcon-001");
                    } else {
                        buyButton.setImageResource(R.drawable.ic_book_read_download);
                    }
                } else {
                    if (book.isNeedBuyAll()) {
                        buyButton.setImageResource(R.drawable.ic_book_read_buy);
                    } else {
                        buyButton.setImageResource(R.drawable.ic_book_read_buy);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    private void initBannerChangeTime2() {
        try {
            int a25 = AccountUtils.getUploadConfig().getA25();
            Logger.e("BookReadingActivityNew", "initBannerChangeTime(),a25=" + a25);
            // The interval is floored at 15 seconds, so a25 = 10 gives 15000 ms and a25 = 30 gives
            // 30000 ms. The multiplication is done in int before widening to long.
            bannerChangeTimeA = Math.max(a25, 15) * 1000;


            // 动态调整广告参数
            adRefreshDelayMs = Math.max(a25, 15) * 1000;
            reloadIntervalMs = Math.max(a25, 15) * 1000;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void initBannerState() {

    }




    /**
     * 加载广点通Banner
     *
     * @param adItem
     */
    private void addGdtBanner(AdItem adItem) {

        // An existing banner is reloaded only after a failed load (state 0). After a load, close
        // or click (state 1), it is left alone.
        if (adBanner != null) {
            if (gdtAdLoadState == 0) {
                adBanner.show2();
            }

            Logger.e("TAG_FOR_BANNER", "gdt_add_banner_view(202-before),已初始化，正重新加载~,gdt_adv_load_suc=" + gdtAdLoadState);
        } else {
            // needShowAdvert is checked only when creating a banner, and adItem is read only on
            // this path.
            if (!needShowAdvert()) {
                return;
            }
            String appId = adItem.getAppId();
            String adId = adItem.getAdId();
            Logger.e("TAG_FOR_BANNER", "gdt_add_banner_view(202),appId=" + appId + ",adId=" + adId);
            AdFactory primaryFactory = AdManager.getPrimaryFactory();
            if (primaryFactory != null) {

                setLoadStatus2(LoadStatus.LOADING, "gdt_add_banner_view()");
                adBanner = AdBinder.create().bindListener(primaryFactory.createBannerAd(BookReadingActivityNew.this, appId, adId, gdtBannerGroup), new AdvertListener() {

                    @Override
                    public void onAdClosed() {
                        gdtAdLoadState = 1;
                        adShowing.set(false);
                        setBannerVisibility(-1);
                        Logger.e("TAG_FOR_BANNER", "onADClosed(206)");
                        // closeBanner destroys adBanner and sets it to null, so the next
                        // addGdtBanner call creates a new banner instead of reloading.
                        closeBanner();
                    }

                    @Override
                    public void onAdLoaded(Object o) {
                        Logger.e("TAG_FOR_BANNER", "onADReceiv(204)");
                        adShowing.set(true);
                        gdtAdLoadState = 1; //加载成功
                        setLoadStatus2(LoadStatus.SUC, "onAdPresent(gdt)");
                        setBannerVisibility(1);
                        // changeBannerView is throttled, so a load that arrives soon after the
                        // previous change only schedules the swap.
                        changeBannerView();
                        GuideActivity.reportSdkAdResultWithParams("底部_有效展示", true, getBannerType(), AppPage.yu_du, MainActivity.buildAdConfig(adId));
                    }

                    @Override
                    public void onAdFailed(String s) {
                        setLoadStatus2(LoadStatus.FAIL, "onAdFailed(gdt)");
                        gdtAdLoadState = 0; // 加载失败
                        Logger.e("TAG_FOR_BANNER", "onNoAD(203),msg=" + s);
                        adShowing.set(false);
                        setBannerVisibility(-1);
                        GuideActivity.reportSdkAdResultWithParams("底部_有效展示", false, getBannerType(), AppPage.yu_du, MainActivity.buildAdConfig(adId));
                    }

                    @Override
                    public void onAdClicked(Object o) {
                        gdtAdLoadState = 1;
                        Logger.e("TAG_FOR_BANNER", "onADClicked(207)");
                        trackBannerClick();
                    }

                });

                Bundle b = new Bundle();
                b.putInt("KEY_BANNER_READING_TYPE", 1);
                adBanner.restoreState(b);            }
        }
    }




    /**
     * 更换广告展示
     */
    private void changeBannerView() {
        if (!screenOn.get()) {
            Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),IS_SCREEN_ON=false");
        } else {


            long now = System.currentTimeMillis();
            long diff = now - lastBannerLoadTime.get();

            // This throttles banner changes. A call that comes earlier than bannerChangeTimeA
            // after the last change is postponed, with a delay of at least 2000 ms. For example,
            // with an interval of 15000 and diff = 14000, the delay is max(1000, 2000) = 2000 ms.
            if (diff < bannerChangeTimeA) {
                Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),diff < TIME_FOR_GDT_RELOAD");
                // Removing the message first keeps at most one -407 message pending.
                removeMessage(-407);
                sendEmptyMessageDelayed(-407, Math.max(bannerChangeTimeA - diff, 2000));
            } else {

                // The timestamp is stored before the platform and needShowAdvert checks, so an
                // early return below still restarts the interval.
                lastBannerLoadTime.set(now);
                AdPlatform bt = getBannerType();
                if (bt != AdPlatform.gdt) {
                    Logger.e("TAG_FOR_BANNER", "---err---gdt_change_banner_view(),bt=" + bt);
                    return;
                }
                if (!needShowAdvert()) {
                    Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),showAdv == false");
                    return;
                }
                Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(211),bt=" + bt);
                hideSoftInput(this);

                try {
                    if (adBanner != null) {
                        if (bannerView != null) {
                            // The previous ad view is removed first, so only one ad view from this
                            // banner is ever attached.
                            gdtBannerGroup.removeView(bannerView);
                        }
                        AdInfo tAdInfo = adBanner.getInfo();
                        View ip = adBanner.render(gdtBannerGroup, tAdInfo);
                        View bannerObject = ip;
                        int height = DensityUtil.dip2px(this, 50);
                        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        // The top padding is a fifth of the 50dp height. At density 2 that is 100
                        // px tall with 20 px of padding.
                        gdtBannerGroup.setPadding(0, height / 5, 0, 0);
                        // Inserting at index 0 puts the ad first among the group's children, so it
                        // is drawn beneath any other child, such as the self banner layout.
                        gdtBannerGroup.addView(ip, 0, rp);
                        bannerView = bannerObject;
                        adBanner.bindClick(bannerObject, tAdInfo);
                        onBannerVisible(null);
                        removeMessage(-407);
                        // After a successful swap, the next change is scheduled one full interval
                        // later.
                        sendEmptyMessageDelayed(-407, bannerChangeTimeA);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    private void closeBanner() {

        try {
            if (gdtBannerGroup.getChildCount() > 0) {
                int childCount = gdtBannerGroup.getChildCount();
                List<View> vs = new ArrayList<View>();
                // Views are collected first and removed afterwards. Removing inside the index loop
                // would shift later children down and skip some of them. The self banner layout is
                // kept.
                for (int i = 0; i < childCount; i++) {
                    View ivs = gdtBannerGroup.getChildAt(i);

                    if (ivs.getId() != R.id.act_book_reading_self_banner_layout) {
                        vs.add(ivs);
                    }
                }

                if (vs.size() > 0) {
                    for (View v : vs) {
                        gdtBannerGroup.removeView(v);
                    }
                }
            }

            vipAdvertImage.setVisibility(View.GONE);
            gdtBannerGroup.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each ad source is destroyed in its own try block, so one failure does not stop the
        // others from being released.
        try {
            if (adBanner != null) {
                adBanner.destroy();
                adBanner = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (baiduBanner != null) {
                baiduBanner.destroy();
                baiduBanner = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (selfBannerLayout != null) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (secondaryAdManager != null) {
            secondaryAdManager.destroy();
            secondaryAdManager = null;
        }

        try {
            if (tertiaryAdManager != null) {
                tertiaryAdManager.destroy();
                tertiaryAdManager = null;
            }
            advertSource = AdPlatform.none;
        } catch (Exception e) {
            e.printStackTrace();
        }


        // This resets the state so the next load starts from IDLE, with no retries and no banner
        // platform.
        setLoadStatus2(LoadStatus.IDLE, "all_close_banner()");
        bannerRetryCount = 0;
        bannerType = AdPlatform.none;
    }



    private static void hideSoftInput(Activity act) {
        try {
            View view = act.getCurrentFocus();
            // The keyboard is hidden only when a view has focus, since its window token is needed.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



	
	/**
	 * Runnable given to menuHelper as the share callback. When run, it reports the
	 * layout/background label as the Read_Excerpt_Share event.
	 */
	private static class ExcerptShareTask implements Serializable,Runnable
	{
		private String excerpt;
		public ExcerptShareTask(String excerpt)
		{
			this.excerpt = excerpt;
		}

		@Override
		public void run()
		{
			AppUtils.onEvent("Read_Excerpt_Share",excerpt);
		}
	}



	/**
	 * Re-applies colours, QR code and per-layout details to the current contentContainer. It reads
	 * sharePreText, so it must run only after the posted runnable in inflateShareView has created
	 * it.
	 */
	private void applyShareStyle()
	{
		ReadingPosition rp=buildShareStyle();
		int idx=shareRadioGroup.getCheckedRadioButtonId();
		final int logo_height;
		if(idx==R.id.layout_reader_share_ban_shi_1)
		{
			logo_height=DensityUtil.dip2px(this, 58);
		}else if(idx==R.id.layout_reader_share_ban_shi_2)
		{
			logo_height=DensityUtil.dip2px(this, 48);
		}else if(idx==R.id.layout_reader_share_ban_shi_3)
		{
			logo_height=DensityUtil.dip2px(this, 50);
		}else
		{
			logo_height=0;
		}
		
		boolean showBorder=false;
		bgImage=(ImageView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_qr_code);
		// The drawable is detached before the old bitmap is recycled, so the ImageView never draws
		// a recycled bitmap.
		bgImage.setImageDrawable(null);
		if(shareBitmap!=null&&!shareBitmap.isRecycled())
		{
			shareBitmap.recycle();
		}
		shareBitmap=null;
		try
		{
			// The QR colour defaults to the text colour. Only the black background overrides it
			// per layout, and only then is a coloured 1dp border shown.
			int qrWhite = rp.getWordCount();
			int qrBorder = 0;
			int checkedRadio = bgRadioGroup.getCheckedRadioButtonId();
			if (checkedRadio == R.id.layout_reader_share_black)
			{
				showBorder = true;
				if (idx == R.id.layout_reader_share_ban_shi_1)
				{
					qrWhite = rp.getEndPage();
					qrBorder = rp.getWordCount();
				} else if (idx == R.id.layout_reader_share_ban_shi_2)
				{
					qrWhite = Color.parseColor("#232323");
					qrBorder = Color.parseColor("#A98D5F");
				} else if (idx == R.id.layout_reader_share_ban_shi_3)
				{
					qrWhite = Color.parseColor("#232323");
					qrBorder = rp.getWordCount();
				}
			}
			String shareText;
			Book book = getCurrentBook();
			// Imported books use the default QR content instead of bookDetailText.
			if (book.isImportedBook())
			{
				shareText = ReadingHelper.getDefaultQrContent();
			} else
			{
				shareText = bookDetailText;
			}
			Resources resources = getResources();
			shareBitmap = CaptureActivity.createQRCode(shareText, logo_height,null, qrWhite);
			bgImage.setImageDrawable(new BitmapDrawable(resources, shareBitmap));
			if (showBorder)
			{
				int padding = DensityUtil.dip2px(this, 1);
				bgImage.setBackgroundColor(qrBorder);
				bgImage.setPadding(padding, padding, padding, padding);
			}else
			{
				bgImage.setBackgroundColor(0);
				bgImage.setPadding(0, 0, 0, 0);
			}
		} catch (WriterException e)
		{
			e.printStackTrace();
		}
		
		
		sharePreText.setBgColor(rp.getEndPage(), rp.getWordCount());
		sharePreText.setLineColor(rp.getSelected());
		shareBookTitle.setTextColor(rp.getWordCount());
		infoTextView.setTextColor(rp.getWordCount());
		
		shareLogo.setImageResource(rp.getStartOffset());
		// Only layout 1 gets a nonzero border drawable, so the other layouts keep the parent's
		// existing background.
		if(rp.getEndOffset()!=0)
		{
			((View)sharePreText.getParent()).setBackgroundResource(rp.getEndOffset());
		}
		
		if(idx==R.id.layout_reader_share_ban_shi_1)
		{
			Book book = getCurrentBook();
			contentContainer.setBackgroundColor(rp.getStartPage());
			
			ImageView shareBookCover=(ImageView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_cover);
			ImageLoaderUtil.loadImage(book.getGenericBookCoverURL(), book, shareBookCover);

		}else if(idx==R.id.layout_reader_share_ban_shi_2)
		{
			contentContainer.setBackgroundColor(rp.getStartPage());
			ImageView leftYingHao = (ImageView) contentContainer
					.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_before);
			ImageView rightYingHao = (ImageView) contentContainer
					.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_after);
			ImageView headerView = (ImageView) contentContainer.findViewById(R.id.layout_reader_share_ban_shi_user_header_iv);
			TextView userName = (TextView) contentContainer.findViewById(R.id.layout_reader_share_ban_shi_user_id_tv);
			userName.setTextColor(rp.getWordCount());
			TextView dateView = (TextView) contentContainer.findViewById(R.id.layout_reader_share_ban_shi_date_tv);
			dateView.setTextColor(rp.getWordCount());			
			User user = AccountUtils.getUser();
			if (user != null)
			{
				ImageLoaderUtil.loadImage(AdParams.resolveUrl(user.getUserIconURL()), user, headerView);
				userName.setText(user.getTempNickNameBy());				
			}
			dateView.setText(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy.MM.dd"));
			leftYingHao.setColorFilter(rp.getSelected());
			rightYingHao.setColorFilter(rp.getSelected());
			int checkId=bgRadioGroup.getCheckedRadioButtonId();
			int defaultBlue = this.getResources().getColor(R.color.col_353C46);
			int gray = this.getResources().getColor(R.color.col_919191);
			// These colours override the text colour set from rp a few lines above.
			if (checkId == R.id.layout_reader_share_black)
			{
				userName.setTextColor(gray);
				dateView.setTextColor(gray);
			} else
			{
				userName.setTextColor(defaultBlue);
				dateView.setTextColor(gray);
			}
		}else if(idx==R.id.layout_reader_share_ban_shi_3)
		{
			ImageView leftYingHao=(ImageView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_before);
			ImageView rightYingHao=(ImageView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_after);
			
			TextView userName=(TextView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_user_id_tv);
			userName.setTextColor(rp.getWordCount());
			TextView dateView=(TextView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_date_tv);
			dateView.setTextColor(rp.getWordCount());
			User user=AccountUtils.getUser();
			if(user!=null)
			{
				userName.setText(user.getTempNickNameBy());
			}
			dateView.setText(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy.MM.dd"));
			int checkId=bgRadioGroup.getCheckedRadioButtonId();
			// Layout 3 takes its background from a drawable per background option rather than from
			// rp.getStartPage().
			if(checkId==R.id.layout_reader_share_white)
			{
				leftYingHao.setImageResource(R.drawable.bs3_white_img_top);
				rightYingHao.setImageResource(R.drawable.bs3_white_img_bottom);
				contentContainer.setBackgroundResource(R.drawable.bs3_bg_white);
			}else if(checkId==R.id.layout_reader_share_black)
			{
				leftYingHao.setImageResource(R.drawable.bs3_black_img_top);
				rightYingHao.setImageResource(R.drawable.bs3_black_img_bottom);
				contentContainer.setBackgroundResource(R.drawable.bs3_bg_black);
			}else if(checkId==R.id.layout_reader_share_pink)
			{
				leftYingHao.setImageResource(R.drawable.bs3_pink_img_top);
				rightYingHao.setImageResource(R.drawable.bs3_pink_img_bottom);
				contentContainer.setBackgroundResource(R.drawable.bs3_bg_pink);
			}
			
			TextView bookTitle=(TextView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_tv);
			View logoTextViewNik1=contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_line_before);
			View logoTextViewNik2=contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_line_after);
			bookTitle.setTextColor(rp.getWordCount());
			logoTextViewNik1.setBackgroundColor(rp.getWordCount());
			logoTextViewNik2.setBackgroundColor(rp.getWordCount());
		}
	}


	
	/**
	 * Rebuilds the share card for one layout id. An id other than the three layouts leaves
	 * contentContainer unchanged. Any exception is printed and the panel is left as it is.
	 */
	private void inflateShareView(final int banShiId)
	{
		try
		{
			// A ScrollView holds a single child, so the old card must go before addView below.
			if (shareScrollView.getChildCount() > 0)
			{
				shareScrollView.removeAllViews();
			}
			if (banShiId == R.id.layout_reader_share_ban_shi_1)
			{
				// Inflated with the scroll view as parent but not attached, so the root gets
				// proper layout params until addView.
				contentContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_1, shareScrollView, false);

			} else if (banShiId == R.id.layout_reader_share_ban_shi_2)
			{
				contentContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_2, shareScrollView, false);
			} else if (banShiId == R.id.layout_reader_share_ban_shi_3)
			{
				contentContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_3, shareScrollView, false);
			}
			
			
			
			final ViewGroup preContent=(ViewGroup)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_pre_content_layout);
			shareLogo=(ImageView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo);
			
			shareBookTitle=(TextView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_title_chapter);
			shareBookTitle.setText("摘自 《" + getCurrentBook().getBookTitle() + "》");
			infoTextView=(TextView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_chapter);
			infoTextView.setText(this.readerView.getHelper().getCurChapterTitle());
			
			shareCloseView.setOnClickListener(this);
			bgRadioGroup.setOnCheckedChangeListener(this);
			shareRadioGroup.setOnCheckedChangeListener(this);
			shareButton.setOnClickListener(this);
			shareRootLayout.setOnClickListener(this);
			
			shareScrollView.addView(contentContainer);
			shareRootLayout.setVisibility(View.VISIBLE);
			// 布局完成后再按内容宽度生成预览文字并确定高度
			shareRootLayout.post(new Runnable()
			{

				@Override
				public void run()
				{
					ReadingPosition rp=buildShareStyle();
					int sharePreTextWordCOunt=rp.getWordCount();
					int sharePreBackGroundColor=rp.getEndPage();
					// The card height is capped at the screen height minus 209dp. For example, on
					// a 1920px screen at density 3 that is 1920 - 627 = 1293px.
					int sw=SupperApplication.getScreenHeight()-DensityUtil.dip2px(SupperApplication.getInstance(), 209);
					int margin=DensityUtil.dip2px(SupperApplication.getInstance(), 20);
					int contentViewWidth = preContent.getWidth();
					int totalHeight=0;

					if(banShiId==R.id.layout_reader_share_ban_shi_1)
					{
						// Layout 1 trims 34 raw pixels (not dp) from the width and adds them back
						// to the height: 154dp plus the text height plus 34px.
						contentViewWidth = preContent.getWidth()-34;
						sharePreText=new SharePreTextView(preContent.getContext(), contentViewWidth,chapterTitle, sharePreBackGroundColor, sharePreTextWordCOunt);
						totalHeight=DensityUtil.dip2px(SupperApplication.getInstance(), 154)+sharePreText.getAllChildViewHeight()+34;
						
					}else if(banShiId==R.id.layout_reader_share_ban_shi_2)
					{
						sharePreText=new SharePreTextView(preContent.getContext(), contentViewWidth,chapterTitle, sharePreBackGroundColor, sharePreTextWordCOunt);
						sharePreText.setLineColor(rp.getSelected());
						sharePreText.setPaddingBySelf(0, margin, 0, margin);
						totalHeight=DensityUtil.dip2px(SupperApplication.getInstance(), 182)+sharePreText.getAllChildViewHeight();
					}else if(banShiId==R.id.layout_reader_share_ban_shi_3)
					{
						sharePreText=new SharePreTextView(preContent.getContext(), contentViewWidth,chapterTitle, sharePreBackGroundColor, sharePreTextWordCOunt);
						sharePreText.setPaddingBySelf(0, margin, 0, margin);
						totalHeight=DensityUtil.dip2px(SupperApplication.getInstance(), 207)+sharePreText.getAllChildViewHeight();
					}
					preContent.addView(sharePreText, new ViewGroup.LayoutParams(contentViewWidth,sharePreText.getAllChildViewHeight()));
	
					// fh is the smaller of the content height and the cap, so a long excerpt
					// scrolls inside shareScrollView instead of growing the card.
					int fh=Math.min(totalHeight, sw);
					
					ViewGroup.LayoutParams lp=contentContainer.getLayoutParams();
					lp.height=fh;
					contentContainer.setLayoutParams(lp);
					// Runs here because applyShareStyle needs the sharePreText created just above.
					applyShareStyle();
				}
			});

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}


	

	/**
	 * Packs the share-card style into a ReadingPosition by position: startChapter is the card
	 * background colour, endChapter the preview text background, startOffset the logo drawable id,
	 * endOffset the border drawable id (0 for none), wordCount the text colour, and selected the
	 * quote/line colour. Returns null when none of the three background options is checked, and
	 * callers dereference the result, so one must be checked.
	 */
	public ReadingPosition buildShareStyle()
	{
		ReadingPosition rp = null;
		int checkId=bgRadioGroup.getCheckedRadioButtonId();
		if(checkId==R.id.layout_reader_share_white)
		{
			int yellow= Color.parseColor("#FFa3702d");
			int yellow_bg=android.graphics.Color.WHITE;
			int border=0;
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_1)
			{
				yellow_bg=Color.parseColor("#FFfaf6ed");
				border=R.drawable.border_yellow;
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				yellow_bg=android.graphics.Color.WHITE;
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_3)
			{
				yellow=Color.parseColor("#FF5F2A1A");
				yellow_bg=0;
			}
			// 参数依次为: 背景色, 文字背景色, logo, 边框, 文字颜色
			rp=new ReadingPosition(android.graphics.Color.WHITE, yellow_bg, R.drawable.share_logo_yellow, border, yellow);
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				rp.setSelected(Color.parseColor("#FFEFD9AC"));
			}
		}else if(checkId==R.id.layout_reader_share_black)
		{
			int yellow= Color.parseColor("#FF232323");
			int yellow_bg = Color.parseColor("#FFA98D5F");
			int border=0;
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_1)
			{
				border=R.drawable.border_black;
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_3)
			{
				yellow=0;
			}
			// On black and pink the card and text backgrounds share one colour. Layout 3 zeroes
			// both so the drawable set in applyShareStyle shows through.
			rp=new ReadingPosition(yellow, yellow, R.drawable.share_logo_black, border, yellow_bg);
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				rp.setSelected(Color.parseColor("#FF443829"));
			}
		}else if(checkId==R.id.layout_reader_share_pink)
		{
			int yellow= Color.parseColor("#FFF5DEDD");
			int yellow_bg = Color.parseColor("#FF602B1A");
			int border=0;
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_1)
			{
				border=R.drawable.border_pink;
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_3)
			{
				yellow_bg=Color.parseColor("#FF5F2A1A");
				yellow=0;
			}
			rp=new ReadingPosition(yellow, yellow, R.drawable.share_logo_pink, border, yellow_bg);
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				rp.setSelected(Color.parseColor("#FFA77B73"));
			}
		}
		return rp;
	}



	/**
	 * Captures the visible card as a bitmap and hands it to menuHelper. The bitmap is kept in
	 * shareBitmap2 so it stays valid while the menu uses it, and is recycled only on the next
	 * share.
	 */
	private void shareSelectedText()
	{
		try
		{
			
			if(shareBitmap2!=null&&!shareBitmap2.isRecycled())
			{
				shareBitmap2.recycle();
			}
			shareBitmap2=null;
			shareBitmap2=ScreenshotUtil.capture(shareScrollView);
			menuHelper.setShareData("", "", shareBitmap2);
			menuHelper.setBookId(getCurrentBook().getBookID());
			menuHelper.prepare();
			menuHelper.show();
			// Builds the analytics label as layout + background, e.g. layout 1 on white gives
			// "出版+白色".
			StringBuilder sb = new StringBuilder();

			if (shareRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1)
			{
				sb.append("出版+");
			} else if (shareRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2)
			{
				sb.append("社交+");
			} else if (shareRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3)
			{
				sb.append("文艺+");
			}
			int idx = bgRadioGroup.getCheckedRadioButtonId();
			if (idx == R.id.layout_reader_share_white)
			{
				sb.append("白色");
			} else if (idx == R.id.layout_reader_share_black)
			{
				sb.append("黑色");
			} else if (idx == R.id.layout_reader_share_pink)
			{
				sb.append("粉色");
			}
			menuHelper.setShareCallback(new ExcerptShareTask(sb.toString()));
			
			
			// Clears the share views after the screenshot is taken, since the capture needs them
			// on screen.
			clearShareViews();
			
		} catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(tag, "handShareSelectText err:", e);
		}
		// Outside the try, so onShareFinished runs even when the capture or the menu setup throws.
		onShareFinished();
	}



    /**
     * Type 2 selects the video interstitial label. Any other value gives the plain one.
     */
    public static final String adPositionLabel(int type){
        return type == 2 ? "内容_插屏_视频" : "内容_插屏";
    }



    /**
     * lodaStatus must be non-null, because name() is called on it for the log line.
     */
    private void setLoadStatus2(LoadStatus lodaStatus, String from) {
        com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "setLoadStatus(),st=" + lodaStatus.name() + ",from=" + from);
        advertLoadStatus = lodaStatus;
    }



    private LoadStatus getAdvertLoadStatus() {
        return advertLoadStatus;
    }



    /**
     * Decides whether this page wants a banner. If it does and the device is online with nothing
     * loaded or loading, it starts the SDK load. Otherwise it refreshes the current banner.
     */
    private void showOrHideAdvert2() {

        boolean needAdv = needShowAdvert();
        com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "showOrHideAdvert(),needShowAdvert=" + needAdv);
        // hasAdvert is set before the early returns below. uploadBannerViewStats therefore sees
        // the current decision even when no load is started.
        hasAdvert.set(needAdv);

        // The tip text is refreshed on every call, whether or not an ad is needed.
        if (advertTipsView != null) {
            advertTipsView.setText(DeviceInfoTask.getAdvertTipText());
        }

        if (needAdv) {
            if (!NetworkUtil.isAvailable(this)) {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "showOrHideAdvert(),当前没有网络，return");
                return;
            }
            // A load is started only when the status is neither SUC nor LOADING, so repeated calls
            // do not stack requests. Any other status, including none set yet, falls through to a
            // new load.
            if (getAdvertLoadStatus() == LoadStatus.SUC) {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "showOrHideAdvert(),广告已经加载成功，return");
                return;
            }
            if (getAdvertLoadStatus() == LoadStatus.LOADING) {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "showOrHideAdvert(),广告加载中~ ，return");
                return;
            }
            showSdkAdvertStep1();
            loadAdvertContent();
        } else {
            refreshBanner();
        }
    }



    private void showSdkAdvertStep3(String from) {
            com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_3("+from+")~start");

            boolean show_sdk_banner = false;

            if(shouldShowAd(selfAdverts)){
                show_sdk_banner = showSdkBannerAdvert();
            }

            // The self banner is the fallback only when the SDK banner was not shown and at least
            // one BannerItem2 is available. With an empty list the banner type is left unchanged.
            if (!show_sdk_banner && selfAdverts.size() > 0) {
                bannerType = AdPlatform.self;
                changeSelfBannerView();
            }

            com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_3("+from+")~end,banner广告类型="+ GuideActivity.advTypeName(getBannerType())+",self.banner.size()="+selfAdverts.size()+",show_sdk_banner="+show_sdk_banner);
    }



    private boolean needShowAdvert() {
        if (getCurrentBook() == null) return false;
        if (readerView == null) return false;
        if (readerView.getHelper() == null) return false;
        PageBuilder pageBuilder = readerView.getHelper();
        int offset = pageBuilder.getPageOffset(getCurrentBook(), pageBuilder.getChapter(getCurrentPageIndex()));
        // An ad is wanted only when the page offset is exactly -1024 or positive. Zero and every
        // other negative value mean no ad.
        return (offset == -1024) || (offset > 0);
    }



    private void reportInterstitialView(PageInfo curPageInfo) {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"插屏~广告已展示");
            }
            // The literal string "null" is recorded when the chapter lookup throws.
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch (Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.view,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            // Position 2 (video label) is used only when the page is an advert page and a video
            // advert. Every other case reports the plain interstitial label.
            event.addParamForAction("position",adPositionLabel(curPageInfo.isAdvert() && curPageInfo.isVideoAdvert() ? 2 : 1));
            event.addParamForAction("type",getAdvTypeText());

            AdHandle adManager = null;
            Object extra = curPageInfo.getAdvertConfig();

            if(curPageInfo.isVideoAdvert()){
                adManager = MainActivity.getVideoAdHandle();
                if(adManager != null){
                    // The listener is attached only while its field is null. The first non-null
                    // handle seen keeps it, and a later different handle is not given one.
                    if(altBannerListener == null){
                        altBannerListener = new AltBannerListener();
                        adManager.setListener(altBannerListener);
                    }
                }
            }else{
                adManager = MainActivity.getPageAdHandle();
                if(adManager != null){
                    if(bannerListener == null) {
                        bannerListener = new AdClickForwarder();
                        adManager.setListener(bannerListener);
                    }
                }
            }
            if(adManager != null) {
                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));

                // Config is attached only for the self platform.
                if(extra != null && adPlatform == AdPlatform.self){
                    event.addParamForAction("config",extra);
                }
                String key = "read_between_banner_PV";
                openPageWithSource(adManager.getPlatform(),key,extra);
            }
            // The view event is stored even when no interstitial handle exists, just without
            // source.
            UploadManager.addToDB(event);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    private void reportInterstitialClick(Object extra) {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"插屏~广告已点击");
            }
            PageInfo pageInfo = null;
            String chapterID = "null";
            try{
                pageInfo = readerView.getCurPageInfo();
                chapterID = pageInfo.getChapterId();
            }catch (Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.click,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            // pageInfo may still be null if the lookup above threw. In that case the plain
            // interstitial label is used.
            event.addParamForAction("position",adPositionLabel(pageInfo != null && pageInfo.isAdvert() && pageInfo.isVideoAdvert() ? 2 : 1));
            event.addParamForAction("type",getAdvTypeText());

            event.addParamForAction("click_mode",readerView != null && readerView.isFromSliding() ? "滑动" : "点击");

            AdHandle adManager = null;

            // The source is always taken from the non-video interstitial handle.
            adManager =MainActivity.getPageAdHandle();
            if(adManager != null) {

                if(extra != null && adManager.getPlatform() == AdPlatform.self){
                    event.addParamForAction("config",extra);
                }

                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));

                String key = "read_between_banner_click";
                openPageWithSource(adManager.getPlatform(),key,extra);

            }
            UploadManager.addToDB(event);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    private void reportChapterEndView() {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"末尾~广告已展示");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch (Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.view,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","章节末尾");
            event.addParamForAction("type",getAdvTypeText());

            AdHandle adManager = MainActivity.getCardAdHandle();
            // Unlike the interstitial reports, the event is stored only when a chapter-end handle
            // exists. With no handle, nothing is recorded.
            if(adManager != null) {
                if(audioListener == null){
                    audioListener = new AdEventLoader();
                    adManager.setListener(audioListener);
                }

                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));
                UploadManager.addToDB(event);

                String key = "read_chapter_betweenflash_PV";
                openPageWithSource(adManager.getPlatform(),key,null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    private void reportChapterEndClick() {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"末尾~广告已点击");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.click,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","章节末尾");
            event.addParamForAction("type",getAdvTypeText());

            AdHandle adManager = MainActivity.getCardAdHandle();
            if(adManager != null) {
                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));
                UploadManager.addToDB(event);

                String key = "read_chapter_betweenflash_click";
                openPageWithSource(adManager.getPlatform(),key,null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }




    private void reportChapterContentView() {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"中间~广告已展示");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.view,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","章节内容");
            event.addParamForAction("type",getAdvTypeText());

            AdHandle adManager = MainActivity.getMiddleCardAdHandle();
            // A chapter-content view is stored only when the handle exists. No page is opened for
            // this position.
            if(adManager != null) {
                if(messageCallback == null){
                    messageCallback = new AdEventReceiver();
                    adManager.setListener(messageCallback);
                }

                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));
                UploadManager.addToDB(event);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    private void reportChapterContentClick() {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"中间~广告已点击");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.click,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","章节内容");
            event.addParamForAction("type",getAdvTypeText());

            AdHandle adManager = MainActivity.getMiddleCardAdHandle();
            // Nothing is recorded when there is no chapter-content handle.
            if(adManager != null) {
                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));
                UploadManager.addToDB(event);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }





    /**
     * banner广告view事件
     * @param isNow 非0时立即上报
     */
    private void uploadBannerViewStats(int isNow) {
        if (!hasAdvert.get()) {
            com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),ab_has_advert=false");
            return;
        }
        // Counting happens only while the bottom banner group is visible.
        if (gdtBannerGroup.getVisibility() != View.VISIBLE) {
            com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),all_banner_layout.getVisibility()=GONE");
            return;
        }
        if (bannerType == null || bannerType == AdPlatform.none) {
            com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),adv_banner_type=NONE");
            return;
        }

        // Each SDK banner type also needs its own non-zero load marker and a non-null handle
        // before anything is counted.
        if (bannerType == AdPlatform.gdt)
        {
            if (gdtAdLoadState == 0 || adBanner == null)
            {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),gdt load failed");
                return;
            }
        }
        if (bannerType == AdPlatform.tt)
        {
            if (ttAdLoadState == 0 || secondaryAdManager == null)
            {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),tt load failed");
                return;
            }
        }
        if (bannerType == AdPlatform.bai_du)
        {
            if (baiduLoadCount == 0 || baiduBanner == null)
            {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),bd load failed");
                return;
            }
        }

        // Views are batched. The first counter grows only while adShowing is true; the second
        // grows on every call that passes the guards above. With isNow == 0 nothing is sent until
        // the first counter reaches 10. For example, ten calls while an ad shows send
        // show_count=10, turn_count=10. While no ad shows, the first counter stays 0, so only a
        // call with isNow != 0 flushes.
        try {
            if (adShowing.get()) {
                pendingAdCount.incrementAndGet();
            }
            pendingActionCount.incrementAndGet();

            // The counters are read after incrementing, so the call that reaches 10 is counted in
            // the batch it sends.
            int viewStats = pendingAdCount.get();
            int clickStats = pendingActionCount.get();

            if(isNow == 0 && viewStats < 10){
                return;
            }

            // Both counters are cleared before the event is built, so a failure further down drops
            // the batched counts rather than retrying them.
            pendingAdCount.set(0);
            pendingActionCount.set(0);

            Map<String, Object> extras = new HashMap<>();
            extras.put("show_count", viewStats);
            extras.put("turn_count", clickStats);
            extras.put("position", "底部");

            try{
                String chapterID  = readerView.getCurPageInfo().getChapterId();
                if(StringUtil.isNotEmpty(chapterID)){
                    extras.put("chapter_id", chapterID);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            StatRecord event = buildEvent(ActionType.view,extras,"广告");
            AdPlatform advertType = getBannerType();
            event.addParamForPage("source", GuideActivity.advTypeName(advertType));

            //原生广告添加对应的配置信息。
            try{
                // Config is added only when the self banner layout is tagged with a BannerItem2.
                // Any other tag, or no tag, adds nothing.
                if(selfBannerLayout != null && selfBannerLayout.getTag() instanceof BannerItem2){
                    event.addParamForAction("config",(BannerItem2)selfBannerLayout.getTag());
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            UploadManager.addToDB(event);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    private void reportBottomBannerClick()
    {
        try{
            String chapterId  = "null";
            try{
                chapterId = readerView.getCurPageInfo().getChapterId();
            }catch (Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.click,null,"广告");
            event.addParamForAction("chapter_id",chapterId);
            event.addParamForAction("position","底部");

            AdPlatform advertType = getBannerType();
            // Source goes in as a page parameter here, matching uploadBannerViewStats. The
            // interstitial and chapter reports add it as an action parameter.
            event.addParamForPage("source",GuideActivity.advTypeName(advertType));
            //原生广告添加对应的配置信息。
            try{
                if(selfBannerLayout != null && selfBannerLayout.getTag() instanceof BannerItem2){
                    event.addParamForAction("config",(BannerItem2)selfBannerLayout.getTag());
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            UploadManager.addToDB(event);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    private void setAdvertViewVisible(boolean isVisible) {
        if (advertTmpView != null) {
            // GONE rather than INVISIBLE, so the hidden view takes no layout space.
            advertTmpView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }



    /**
     * There is no platform guard here, unlike ensureBuyHistory. A null platform is passed straight
     * to advTypeName.
     */
    private void reportMenuBannerClick(com.ads.mediation.AdPlatform platform){
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"顶部Banner~广告已点击");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch(Exception e){
                e.printStackTrace();
            }

            StatRecord event = buildEvent(ActionType.click,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","阅读菜单");
            event.addParamForAction("type",getAdvTypeText());
            if(advertConfig != null) {
                event.addParamForAction("config",advertConfig);
            }
            event.addParamForAction("source",GuideActivity.advTypeName(platform));
            UploadManager.addToDB(event);

            String key = "read_menu_window_click";
            openPageWithSource(platform,key,advertConfig);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    private void showBannerExposure() {
        if (!hasAdvert.get()) return;
        if (gdtBannerGroup.getVisibility() != View.VISIBLE) {
            return;
        }
        if (bannerType == AdPlatform.none) {
            return;
        }

        // Exposure is not recorded while that call returns true.
        if (reloadBannerOnLoadFailed()) {
            return;
        }
        Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view()," + "adv_banner_type=" + bannerType.name());
        try {
            Map<String, String> map = new HashMap<String, String>();

            map.put("position", "底部_有效展示");

            // A failing chapter lookup is swallowed so that the exposure is still recorded.
            // chapter_id is left out when it is empty.
            try {
                String chapterId = readerView.getCurPageInfo().getChapterId();
                if (StringUtil.isNotEmpty(chapterId))
                    map.put("chapter_id", chapterId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            StatRecord statRecord = buildEvent(ActionType.view, map, "广告");

            statRecord.addParamForAction("source", GuideActivity.advTypeName(getBannerType()));
            statRecord.addParamForAction("type", getAdvTypeText());
            BannerItem2 tagConfig = null;
            try {
                if (selfBannerLayout != null) {
                    // The layout tag is attached as config only when it holds a BannerItem2. Any
                    // other tag is ignored.
                    if (selfBannerLayout.getTag() instanceof BannerItem2) {
                        tagConfig = (BannerItem2) selfBannerLayout.getTag();
                        statRecord.addParamForAction("config", tagConfig);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            UploadManager.addToDB(statRecord);
            openPageWithSource(getBannerType(), "read_bottom_advertisin_PV", tagConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void trackBannerClick() {
        try {
            // The literal "null" is recorded when the chapter lookup throws.
            String chapterId = "null";
            try {
                chapterId = readerView.getCurPageInfo().getChapterId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatRecord statRecord = buildEvent(ActionType.click, null, "广告");
            statRecord.addParamForAction("chapter_id",chapterId);
            statRecord.addParamForAction("position", "底部_有效展示");
            statRecord.addParamForAction("source", GuideActivity.advTypeName(getBannerType()));
            statRecord.addParamForAction("type", getAdvTypeText());
            BannerItem2 tagConfig = null;
            try {
                if (selfBannerLayout != null) {
                    if (selfBannerLayout.getTag() instanceof BannerItem2) {
                        tagConfig = (BannerItem2) selfBannerLayout.getTag();
                        statRecord.addParamForAction("config", tagConfig);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            UploadManager.addToDB(statRecord);
            openPageWithSource(getBannerType(), "read_bottom_advertisin_click", tagConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try, so it still fires when building or storing the record fails.
        reportBottomBannerClick();
    }



    private void loadAdvertConfig(int ad_type) {
        // Without the required permissions or with ads switched off globally, nothing changes,
        // including the visibility of any banner already shown.
        if (!EasyPermissions.hasPermissions(this,GuideActivity.REQUIRED_PERMISSIONS)) {
            Logger.e("TAG_FOR_BANNER", "all_load_advert_config(),未获取到权限");
            return;
        }
        if (!FeatureFlags.adv_is_opened()) {
            Logger.e("TAG_FOR_BANNER", "all_load_advert_config(),全局关闭广告");
            return;
        }
        // Only type 1 wires the VIP advert click and starts the SDK banner flow. Other types only
        // update visibility.
        if (ad_type == 1) {
            vipAdvertImage.setOnClickListener(this);
            bannerCloseLayout.setOnClickListener(this);
        }
        // hasAdvert caches needShowAdvert. Later guards read this flag, so it must be set before
        // the visibility updates below.
        hasAdvert.set(needShowAdvert());
        if (!hasAdvert.get()) {
            vipAdvertImage.setVisibility(View.GONE);
            gdtBannerGroup.setVisibility(View.GONE);
            closeBanner();
        } else {
            vipAdvertImage.setVisibility(View.GONE);
            if (ad_type == 1) {
                if (!needShowAdvert()) {

                    return;
                }
                showSdkAdvertStep1();
            }
            setBannerVisibility(0);

        }
    }



    private void showSdkAdvertStep1() {
        if (!hasAdvert.get()) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_1(),return");
            return;
        }
        // When ads should not be shown, the banner is refreshed instead of loaded.
        if (!needShowAdvert()) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_1(),showAdv == false");
            refreshBanner();
            return;
        }
        if(!EasyPermissions.hasPermissions(this, GuideActivity.REQUIRED_PERMISSIONS)){
            // The permission request is asynchronous. Step 2 runs only from onGranted, and a
            // denial resets the retry count and shows a toast.
            PermissionManager.getInstance().request(this, GuideActivity.REQUIRED_PERMISSIONS, new PermissionCallback() {
                @Override
                public void onGranted() {
                    showSdkAdvertStep2("onGranted()");
                }

                @Override
                public void onDenied(String reason) {
                    bannerRetryCount = 0;
                    ToastUtil.show(SupperApplication.getInstance(),"请允许授权SD卡读取权限");
                }
            });
        }else{
            // The argument names the caller, matching the one passed from onGranted.
            showSdkAdvertStep2("show_sdk_advert_step_1()");
        }
    }



    private void hideVipAdverts() {
        vipAdvertImage.setVisibility(View.GONE);
        vipAdvertFirstImage.setVisibility(View.GONE);
    }



    private void showOpenVipDialog(final Activity activity) {
        final AlertDialog dialog = AlertDialogFactory.create(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_gdt_advert_open, null);
        // The content view is set only after show(). The AlertDialog installs its own layout when
        // first shown, so an earlier setContentView would be replaced.
        dialog.setView(activity.getLayoutInflater().inflate(R.layout.dialog_gdt_advert_open, null));
        dialog.show();
        dialog.getWindow().setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        setVipTipTexts(view);
        view.findViewById(R.id.dialog_close_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button dismisses first and then records the click. The open button
                // records, dismisses and then opens the VIP page.
                dialog.dismiss();
                String chapterId = "null";
                try {
                    chapterId = readerView.getCurPageInfo().getChapterId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatRecord statRecord = buildEvent(ActionType.click,null,"关闭提示弹窗_button");
                UploadManager.addToDB(statRecord.addParamForAction("chapter_id", chapterId));
            }
        });
        view.findViewById(R.id.dialog_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String chapterId = "null";
                try {
                    chapterId = readerView.getCurPageInfo().getChapterId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatRecord statRecord = buildEvent(ActionType.click,null,"立即开通_button");
                UploadManager.addToDB(statRecord.addParamForAction("chapter_id", chapterId));
                dialog.dismiss();
                openVipPage();
            }
        });
        String chapterId = "null";
        try {
            chapterId = readerView.getCurPageInfo().getChapterId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A view event is recorded each time the dialog is built and shown.
        StatRecord statRecord = buildEvent(ActionType.view,null,"去广告提示弹窗");
        UploadManager.addToDB(statRecord.addParamForAction("chapter_id", chapterId));
    }



    /**
     * visible is 0 to show when ads are enabled, -1 to hide or 1 to show. Any other value leaves
     * the group unchanged, although the close image is still hidden.
     */
    private void setBannerVisibility(int visible) {
        PageInfo pageInfo = this.readerView != null ? this.readerView.getCurPageInfo() : null;
        if (pageInfo != null && pageInfo.hasPageItems()) {
            ArrayList<PageItem> pageItems = pageInfo.getItems();
            PageItem lastPageItem = pageItems.get(pageItems.size() - 1);
            // content type 3: the page is an inserted advert
            if (lastPageItem.getContentType() == 3) {
                Logger.e("TAG_FOR_BANNER", "all_set_visible_for_banner_view()," + "隐藏所有Banner广告,当前页为插屏广告");
                gdtBannerGroup.setVisibility(View.GONE);
                return;
            }
        }
        if (!this.hasAdvert.get()) {
            Logger.e("TAG_FOR_BANNER", "all_set_visible_for_banner_view()," + "隐藏所有Banner广告,ab_has_advert=false");
            gdtBannerGroup.setVisibility(View.GONE);
            bannerCloseImage.setVisibility(View.GONE);
        } else if (bannerType == AdPlatform.none) {
            Logger.e("TAG_FOR_BANNER", "all_set_visible_for_banner_view()," + "隐藏所有Banner广告,adv_banner_type=none");
            gdtBannerGroup.setVisibility(View.GONE);
            bannerCloseImage.setVisibility(View.GONE);
        } else {
            if (visible == 0) {
                // Only reached when hasAdvert was true above, so 0 shows the group here.
                if (hasAdvert.get()) {
                    gdtBannerGroup.setVisibility(View.VISIBLE);
                } else {
                    gdtBannerGroup.setVisibility(View.GONE);
                }
            } else if (visible == -1) {
                gdtBannerGroup.setVisibility(View.GONE);

            } else if (visible == 1) {
                gdtBannerGroup.setVisibility(View.VISIBLE);
            }
            bannerCloseImage.setVisibility(View.GONE);
        }
    }



    private void setVipTipTexts(View view) {
        TextView gdtAdvertTipTv1 = (TextView) view.findViewById(R.id.dialog_gdt_advert_tips_1);
        TextView gdtAdvertTipTv2 = (TextView) view.findViewById(R.id.dialog_gdt_advert_tips_2);
        TextView gdtAdvertTipTv3 = (TextView) view.findViewById(R.id.dialog_gdt_advert_tips_3);
         String temp = "开通VIP，享" + "全站无广告" + "纯净阅读";
        SpannableString spannableString1 = new SpannableString(temp);
        // Span bounds come from the lengths of the concatenated pieces, so editing one piece keeps
        // the highlight aligned. "开通VIP，享" is 7 chars and "全站无广告" is 5, which gives [7, 12).
        spannableString1.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E"))
                , "开通VIP，享".length(), "开通VIP，享".length() + "全站无广告".length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        gdtAdvertTipTv1.setText(spannableString1);

        String temp2 = "低至" + "8元/月" + "，全年平均可省" + "1296元";
        SpannableString spannableString2 = new SpannableString(temp2);
        // "低至" is 2 chars and "8元/月" is 4, which gives [2, 6).
        spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E"))
                , "低至".length(), "低至".length() + "8元/月".length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This span is counted from the end. The 18-char string with the 5-char "1296元" gives [13,
        // 18). EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge uncoloured.
        spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E"))
                , temp2.length() - "1296元".length(), temp2.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        gdtAdvertTipTv2.setText(spannableString2);

        String temp3 = "上万本精品图书、网文" + "免费阅读";
        SpannableString spannableString3 = new SpannableString(temp3);
        spannableString3.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E"))
                , "上万本精品图书、网文".length(), "上万本精品图书、网文".length() + "免费阅读".length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        gdtAdvertTipTv3.setText(spannableString3);
    }



    private void addBaiduBanner(AdItem gdt) {
        // The handle is created only once per activity instance. Later calls return here, and
        // refreshes reuse it through refreshBaiduBanner.
        if (baiduBanner != null) {
            Logger.e("TAG_FOR_BANNER", "baidu_bd_add_banner_view(251-before)");
            return;
        }
        boolean showAdv = this.needShowAdvert();
        if (!showAdv) {
            return;
        }
        String appId = gdt.getAppId();
        String adId = gdt.getAdId();
        Logger.e("TAG_FOR_BANNER", "baidu_bd_add_banner_view(251)," + "appId=" + appId + ",adId=" + adId);
        AdFactory adFactory = AdManager.getBaiduFactory();
        if (adFactory != null) {
            baiduBanner = AdBinder.create().bindListener(
                    adFactory.createRewardVideoAd(BookReadingActivityNew.this, appId, adId), new AdvertListener() {
                        @Override
                        public void onAdLoaded(Object ad) {

                            Logger.e("TAG_FOR_BANNER", "baidu_onAdShow(253) ");
                            // A shown ad marks the banner loaded and triggers the first render. A
                            // failure resets the same state and hides the group.
                            baiduLoadCount = 1;
                            setBannerVisibility(1);
                            adShowing.set(true);
                            refreshBaiduBanner();
                            GuideActivity.reportSdkAdResultWithParams("底部_有效展示", true, getBannerType(), AppPage.yu_du, MainActivity.buildAdConfig(adId));

                        }

                        @Override
                        public void onAdFailed(String msg) {
                            Logger.e("TAG_FOR_BANNER", "onAdFailed(255)," + "reson=" + msg);
                            baiduLoadCount = 0;
                            adShowing.set(false);
                            setBannerVisibility(-1);
                            GuideActivity.reportSdkAdResultWithParams("底部_有效展示", false, getBannerType(), AppPage.yu_du, MainActivity.buildAdConfig(adId));
                        }

                        @Override
                        public void onAdClicked(Object ad) {
                            Logger.e("TAG_FOR_BANNER", "baidu_onAdClick(256)");
                            trackBannerClick();
                        }

                        @Override
                        public void onAdClosed() {

                            Logger.e("TAG_FOR_BANNER", "baidu_onAdClose(257)");
                            adShowing.set(false);
                            setBannerVisibility(-1);
                        }
                    });
            Bundle bd = new Bundle();
            bd.putInt("KEY_BANNER_READING_TYPE", 1);

            baiduBanner.restoreState(bd);
        }
    }



    private void refreshBaiduBanner() {
        if (getBannerType() != AdPlatform.bai_du) {
            Logger.e("TAG_FOR_PUB", "---err---bd_change_banner_view(),bt=" + getBannerType());
            return;
        }
        if (!screenOn.get()) {
            Logger.e("TAG_FOR_BANNER", "bd_change_banner_view()," + "IS_SCREEN_ON=false");
            return;
        }
        long current = System.currentTimeMillis();
        long diff = current - lastRefreshTime.get();
        if (diff < adRefreshDelayMs) {
            removeMessage(-408);
            // Waits out the rest of the interval, but never less than 2000 ms. With a 30000 ms
            // delay and 29000 ms elapsed, the 1000 ms remainder is raised to 2000 ms. Removing
            // first keeps a single pending -408 message.
            sendEmptyMessageDelayed(-408, Math.max(adRefreshDelayMs - diff, 2000));
            return;
        }
        // The timestamp is stored before the checks below, so an attempt those checks stop still
        // restarts the throttle window.
        lastRefreshTime.set(current);
        if (getBannerType() != AdPlatform.bai_du) {
            Logger.e("TAG_FOR_BANNER", "---err---bd_change_banner_view(),bt=" + getBannerType());
            return;
        }
        boolean showAdv = this.needShowAdvert();
        if (!showAdv) {
            Logger.e("TAG_FOR_BANNER", "bd_change_banner_view()," + "showAdv == false");
            return;
        }
        Logger.e("TAG_FOR_BANNER", "bd_change_banner_view(211)," + "bt="
                + getBannerType() + "," + "allBannerLayout.visible="
                + (gdtBannerGroup.getVisibility() == View.VISIBLE));

        hideSoftInput(this);
        try {
            if (baiduBanner != null) {
                if (bannerView != null) {
                    // The previous render is removed before the new one is added, so the group
                    // never holds more than one SDK banner view.
                    gdtBannerGroup.removeView(bannerView);
                }
                AdInfo info = baiduBanner.getInfo();
                View view = baiduBanner.render(gdtBannerGroup, info);
                gdtBannerGroup.setPadding(0, 0, 0, 0);
                // Index 0 puts the banner first in the RelativeLayout child order, so later
                // children such as the close image draw over it. The height is fixed at 60dp.
                gdtBannerGroup.addView(view, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 60.0F)));
                bannerView = view;
                baiduBanner.bindClick(view, info);

                onBannerVisible(null);
                removeMessage(-408);
                // Each successful render schedules the next refresh one full interval later,
                // replacing any pending one.
                sendEmptyMessageDelayed(-408, adRefreshDelayMs);
                Logger.e("TAG_FOR_BANNER", "bd_change_banner_view()," + "all_banner_layout.getChildCount()=" + gdtBannerGroup.getChildCount());

            } else {
                Logger.e("TAG_FOR_BANNER", "bd_change_banner_view()," + "ad_banner_for_tt is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("TAG_FOR_BANNER", "bd_change_banner_view()," + "addView 添加失败");
        }
    }



    private void onBannerVisible(Object data) {
        boolean isData = true;
        try {
            // Null or non-AdListResult data counts as valid. Only an AdListResult that reports
            // itself invalid suppresses the exposure record.
            if (data instanceof AdListResult) {
                AdListResult listResult = (AdListResult) data;
                isData = listResult.isValid();
            }
            if (isData) {
                showBannerExposure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * One secondary ad manager is kept for the whole activity. Later calls only reload it, and
     * only after a failed load. A new manager is built only when none exists and needShowAdvert()
     * allows it.
     */
    private void addTtBannerView(AdItem ad) {
        if (this.secondaryAdManager != null) {
            if (this.ttAdLoadState == 0) {
                this.secondaryAdManager.show2();
            }
            Logger.e("TAG_FOR_BANNER", "tt_add_banner_view(251-before),tt_adv_load_suc=" + this.ttAdLoadState);
        } else if (needShowAdvert()) {
            String appId = ad.getAppId();
            String adId = ad.getAdId();
            Logger.e("TAG_FOR_BANNER", "tt_add_banner_view(251),appId=" + appId + ",adId=" + adId);
            AdFactory secondaryAdFactory = AdManager.getSecondaryFactory();
            if (secondaryAdFactory == null) {
                Logger.e("TAG_FOR_BANNER", "tt_add_banner_view(252),factory is null");
                return;
            }
            List<String> adIds = ad.getAdIdLst();
            // A non-empty id list takes precedence over the single adId and is joined into one
            // request id.
            String requestAdId = adIds != null && adIds.size() > 0 ? BaseAdvert.joinHashList(adIds) : adId;
            setLoadStatus2(LoadStatus.LOADING, "tt_add_banner_view()");
            AdvertListener myCallback = new AdvertListener() {

                @Override // com.ads.mediation.AdvertListener
                public void onAdClicked(Object ad) {
                    Logger.e("TAG_FOR_BANNER", "tt_add_banner_view().onAdClick(256)");
                    BookReadingActivityNew.this.trackBannerClick();
                }

                @Override // com.ads.mediation.AdvertListener
                public void onAdLoaded(Object ad) {
                    // The state is set before changeTtBannerView runs, so a failure that arrives
                    // later can reset it to 0.
                    BookReadingActivityNew.this.ttAdLoadState = 1;
                    Logger.e("TAG_FOR_BANNER", "tt_add_banner_view().onAdShow(253) ");
                    BookReadingActivityNew.this.setBannerVisibility(1);
                    BookReadingActivityNew.this.changeTtBannerView("onAdPresent()");
                    BookReadingActivityNew.this.adShowing.set(true);
                    BookReadingActivityNew.this.setLoadStatus2(LoadStatus.SUC, "onAdPresent(tt)");
                    if (ad instanceof AdListResult) {
                        AdListResult adListResult = (AdListResult) ad;
                        if (!adListResult.isValid()) {
                            Map<String, String> mapObj = MainActivity.buildAdConfig(adId);
                            mapObj.put("advert_id", idLabelOf(adListResult.getAdId()));
                            GuideActivity.reportSdkAdResultWithParams("底部_有效展示", true, BookReadingActivityNew.this.getBannerType(), AppPage.yu_du, mapObj);
                        }
                    }
                }

                @Override // com.ads.mediation.AdvertListener
                public void onAdClosed() {
                    Logger.e("TAG_FOR_BANNER", "tt_add_banner_view().onAdClose(257)");
                    BookReadingActivityNew.this.adShowing.set(false);
                    BookReadingActivityNew.this.setBannerVisibility(-1);
                }

                @Override // com.ads.mediation.AdvertListener
                public void onAdFailed(String reson) {
                    // Resetting to 0 lets the next addTtBannerView or reloadBannerOnLoadFailed
                    // reload this manager.
                    BookReadingActivityNew.this.ttAdLoadState = 0;
                    BookReadingActivityNew.this.setLoadStatus2(LoadStatus.FAIL, "onAdFailed(tt)");
                    Logger.e("TAG_FOR_BANNER", "tt_add_banner_view().onAdFailed(255),reson=" + reson);
                    BookReadingActivityNew.this.adShowing.set(false);
                    BookReadingActivityNew.this.setBannerVisibility(-1);
                    Map<String, String> mapObj = MainActivity.buildAdConfig(adId);
                    mapObj.put("advert_id", idLabelFromJson(reson));
                    GuideActivity.reportSdkAdResultWithParams("底部_有效展示", false, BookReadingActivityNew.this.getBannerType(), AppPage.yu_du, mapObj);
                }

                // Compares the id with the first entry of the manager's comma-separated id list.
                // Any exception, such as a null id or missing meta, leaves the first label in
                // place.
                private String idLabelOf(String idd) {
                    String idType = "主ID";
                    try {
                        if (!idd.equalsIgnoreCase(BookReadingActivityNew.this.secondaryAdManager.getMeta().getValue().split(",")[0])) {
                            idType = "次ID";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return idType;
                }

                // The failure reason is parsed as AdErrorFormatter JSON. If it cannot be parsed,
                // or the id is null, the first label is returned.
                private String idLabelFromJson(String json) {
                    String idType = "主ID";
                    try {
                        String errorIdd = GsonUtil.getGson().fromJson(json, AdErrorFormatter.class).getAdId();
                        if (!errorIdd.equalsIgnoreCase(BookReadingActivityNew.this.secondaryAdManager.getMeta().getValue().split(",")[0])) {
                            idType = "次ID";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return idType;
                }
            };
            this.secondaryAdManager = AdBinder.create().bindListener(secondaryAdFactory.createNativeExpressAd(this, appId, requestAdId), myCallback);

            // The bundle always carries the reading type. The refresh interval is added only when
            // the upload config can be read, and a failure to read it is swallowed.
            Bundle state = new Bundle();
            state.putInt("KEY_BANNER_READING_TYPE", 1);
            try {
                UploadConfig uploadConfig = AccountUtils.getUploadConfig();
                if (uploadConfig != null) {
                    state.putInt("KEY_BANNER_REFRESH_INTERVAL_TIME", uploadConfig.getA29());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.secondaryAdManager.restoreState(state);
        }
    }



    private void changeTtBannerView(String from) {
        Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(1),from=" + from);
        // Nothing is rendered or rescheduled while the screen is off.
        if (!this.screenOn.get()) {
            Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(2),IS_SCREEN_ON=false");
            return;
        }
        long nowTime = System.currentTimeMillis();
        long diff = nowTime - this.lastReloadTime.get();
        // Throttles re-rendering to one per reloadIntervalMs, with a retry no sooner than 2000 ms.
        // For example, an interval of 30000 and a diff of 29500 retries after 2000 ms, not 500.
        if (diff < this.reloadIntervalMs) {
            Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(3),diff < TIME_FOR_TT_RELOAD");
            removeMessage(-1409);
            sendEmptyMessageDelayed(-1409, Math.max(this.reloadIntervalMs - diff, 2000));
            return;
        }
        // The timestamp is taken before the platform checks, so a call that is skipped for the
        // wrong banner type still uses up the interval.
        this.lastReloadTime.set(nowTime);
        if (getBannerType() != AdPlatform.tt) {
            Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(4),bt=" + getBannerType());
        } else if (!needShowAdvert()) {
            Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(5),showAdv == false");
        } else {
            Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(6),bt=" + getBannerType() + ",allBannerLayout.visible=" + (this.gdtBannerGroup.getVisibility() == 0));
            hideSoftInput(this);
            try {
                if (this.secondaryAdManager != null) {
                    // The previous view is removed first so the group never holds two banners.
                    if (this.bannerView != null) {
                        this.gdtBannerGroup.removeView(this.bannerView);
                    }
                    AdInfo adInfo = this.secondaryAdManager.getInfo();
                    View v = this.secondaryAdManager.render(this.gdtBannerGroup, adInfo);
                    this.gdtBannerGroup.setPadding(0, 0, 0, 0);
                    // Inserted at index 0 with MATCH_PARENT width (-1) and a height of 60 dp.
                    this.gdtBannerGroup.addView(v, 0, new RelativeLayout.LayoutParams(-1, DensityUtil.dip2px(this, 60.0f)));
                    this.bannerView = v;
                    this.secondaryAdManager.bindClick(v, adInfo);
                    onBannerVisible(null);
                    // Any pending -1409 message is dropped first, so at most one re-render is
                    // queued.
                    removeMessage(-1409);
                    sendEmptyMessageDelayed(-1409, this.reloadIntervalMs);
                    Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(7),all_banner_layout.getChildCount()=" + this.gdtBannerGroup.getChildCount());
                    return;
                }
                Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(8),ad_banner_for_tt is null");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(9),addView 添加失败");
            }
        }
    }



    /**
     * Keeps items whose fire and expire times bracket now, both ends inclusive. It stores a
     * running weight total on each kept item, which pickWeightedAd later recomputes. An empty
     * input gives an empty list.
     */
    public static List<BannerItem2> filterActiveAds(List<BannerItem2> ads) {
        List<BannerItem2> adsList = new ArrayList<>();
        int tmpTotal = 0;
        for (BannerItem2 item : ads) {
            long a_start = DateUtil2.getMillonsByDateStr(item.getFire(), "yyyy-MM-dd HH:mm:ss");
            long a_end = DateUtil2.getMillonsByDateStr(item.getExpire(), "yyyy-MM-dd HH:mm:ss");
            long nowTime = System.currentTimeMillis();

            if (nowTime >= a_start && nowTime <= a_end) {
                tmpTotal += item.getWeight();
                item.setTmpTotal(tmpTotal);
                adsList.add(item);
            }
        }
        return adsList;
    }



    /**
     * Weighted random pick over cumulative weights. For weights 20, 30 and 50 the cumulative
     * totals are 20, 50 and 100; num is drawn from 1 to 100, and num = 35 selects the second item.
     * The weight total must be positive, or nextInt throws. It overwrites tmpTotal on every item
     * of the list passed in.
     */
    public static BannerItem2 pickWeightedAd(List<BannerItem2> ads) {
        int len = ads.size();
        if (len == 0) {
            return null;
        }
        int tmpTotal = 0;
        for (BannerItem2 item : ads) {
            tmpTotal += item.getWeight();
            item.setTmpTotal(tmpTotal);
        }

        Random random = new Random();
        int mod = tmpTotal;
        int num = random.nextInt(mod) + 1;
        BannerItem2 oa = null;

        for (int i = 0; i < len; i++) {
            BannerItem2 candidate = ads.get(i);
            int tmpTotal2 = candidate.getTmpTotal();
            if (tmpTotal2 >= num) {
                oa = candidate;
                break;
            }
        }
        if (oa != null) {
            // The chosen item records the overall weight total, which shouldShowAd reads back.
            oa.setTmpAllTotal(mod);
        }

        return oa;
    }



    /**
     * A null or empty list always returns true. Any exception, such as a zero weight total, is
     * swallowed and also gives true.
     */
    public static boolean shouldShowAd(List<BannerItem2> ads) {
        boolean show = true;
        if (ads == null || ads.size() <= 0) {
            return true;
        }

        try {
            BannerItem2 m = pickWeightedAd(ads);
            if (m != null) {
                int allTotal = m.getTmpAllTotal();
                // The chance of showing falls as the total weight rises. For a total of 70, si is
                // 30. At 100 or more, si is 0, and the ad is hidden whenever randomInt returns a
                // positive value.
                int si = Math.max(0, (100 - allTotal));
                if (si < GuideActivity.randomBelow(100)) {
                    show = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return show;
    }



    private void showSdkAdvertStep2(final String caller) {
        // A load is already running, so no second task is started.
        if (this.selfAdvertLoadState == 1) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_2(),001");
        } else if (!NetworkUtil.isAvailable(this)) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_2(),当前没有网络，return");
        } else if (selfAdvertLoadState == 2) {
            showSdkAdvertStep3(caller + "_AAA");
        } else {
            selfBannerLayout.setOnClickListener(this);
            selfAdvertLoadState = 1;
            new LoadAdvertSelfTask(this) {

                @Override
                protected void onSuccess(Void t) throws Exception {
                    super.onSuccess(t);
                    // The list is replaced only on success. After a failure, whatever was loaded
                    // before is kept.
                    selfAdverts.clear();
                    selfAdverts.addAll(BookReadingActivityNew.filterActiveAds(getAdvertList()));
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    // State 2 is set even after a failure, so the self adverts are not requested
                    // again and later calls go straight to step 3.
                    selfAdvertLoadState = 2;
                    showSdkAdvertStep3(caller + "_BBB");
                }
            }.execute();
        }
    }



    /**
     * Reloads only the platform that is currently selected, and only if its last load failed,
     * checking gdt first, then tt, then bai_du. Returns true when a reload was issued.
     */
    private boolean reloadBannerOnLoadFailed() {
        AdPlatform banner_type = getBannerType();
        if (this.adBanner != null && banner_type == AdPlatform.gdt && this.gdtAdLoadState == 0) {
            this.adBanner.show2();
            Logger.e("TAG_FOR_BANNER", "reloadBannerOnLoadFailed(1),banner_type=" + banner_type.name());
            return true;
        } else if (this.secondaryAdManager == null || banner_type != AdPlatform.tt || this.ttAdLoadState != 0) {
            if (this.baiduBanner == null || banner_type != AdPlatform.bai_du || this.baiduLoadCount != 0) {
                return false;
            }
            this.baiduBanner.show2();
            Logger.e("TAG_FOR_BANNER", "reloadBannerOnLoadFailed(3),banner_type=" + banner_type.name());
            return true;
        } else {
            this.secondaryAdManager.show2();
            Logger.e("TAG_FOR_BANNER", "reloadBannerOnLoadFailed(2),banner_type=" + banner_type.name());
            return true;
        }
    }



    private boolean showSdkBannerAdvert() {
        if (!this.hasAdvert.get()) {
            Logger.e("TAG_FOR_BANNER", "ab_has_advert.get()=false,will return");
            return false;
        }
        AdPlacements apr = AccountUtils.getAdPlacements();
        if (apr == null) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_banner_advert(),apr is null");
            return false;
        }
        AdSlot2 ap_banner = apr.getBanner();
        if (ap_banner == null) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_banner_advert(),ap_banner is null");
            return false;
        }
        AdSlot2.AdSelection adSelection = ap_banner.calc();
        AdPlatform adv_banner_type = adSelection.getAdv_type();
        AdItem ad = adSelection.getAdvPos();
        // bannerType is recorded even when the method then returns false for an unhandled
        // platform, including self.
        this.bannerType = adv_banner_type;
        Logger.e("TAG_FOR_BANNER", "show_sdk_banner_advert(201),adv_banner_type.name()=" + this.bannerType.name());
        if (adv_banner_type == AdPlatform.gdt) {
            addGdtBanner(ad);
        } else if (adv_banner_type == AdPlatform.bai_du) {
            addBaiduBanner(ad);
        } else if (adv_banner_type == AdPlatform.tt) {
            addTtBannerView(ad);
        } else {
            return false;
        }
        return true;
    }



    private AdPlatform getBannerType() {
        return this.bannerType;
    }



    private void changeSelfBannerView() {
        if (getBannerType() != AdPlatform.self) {
            Logger.e("TAG_FOR_BANNER", "---err---self_change_banner_view(),bt=" + getBannerType());
            return;
        }

        // Picks a new item on every call. If there are no self adverts, nothing is shown and no
        // further change is scheduled.
        final BannerItem2 item = pickWeightedAd(this.selfAdverts);
        if (item != null) {
            setLoadStatus2(LoadStatus.LOADING, "self_change_banner_view()");

            Logger.e("TAG_FOR_BANNER", "self_change_banner_view(),oa.img=" + item.getImg());

            this.selfBannerLayout.setTag(item);
            this.selfBannerLayout.setVisibility(View.VISIBLE);

            // Replaced on every change so that a click opens the landing page of the item
            // currently chosen.
            this.selfBannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        trackBannerClick();
                        AdvertNavigator.navigate(BookReadingActivityNew.this, item.getLand());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            long nowTime = System.currentTimeMillis();

            // Drops any pending -1205 message so that only one change is queued.
            removeMessage(-1205);

            // A new image is loaded only when the URL differs from the one last shown and at least
            // 30 s have passed since the last change.
            if ((lastSelfImgUrl == null) || (!lastSelfImgUrl.equalsIgnoreCase(item.getImg()))) {
                long minInterval = 30000;
                if ((nowTime - this.lastSelfBannerTime.get()) >= minInterval) {
                    ImageLoaderUtil.displayImage(item.getImg(), selfBannerImageView,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String arg0,
                                                             View arg1) {

                                }

                                @Override
                                public void onLoadingFailed(String imgUrl,
                                                            View arg1, FailReason arg2) {
                                    Logger.e("TAG_FOR_BANNER", "self_change_banner_view(),onLoadingFailed(),imgUrl=" + imgUrl);
                                    setLoadStatus2(LoadStatus.FAIL, "self_change_banner_view()");
                                    adShowing.set(false);
                                    setBannerVisibility(-1);
                                }

                                @Override
                                public void onLoadingComplete(String imgUrl,
                                                              View arg1, Bitmap loadedImage) {
                                    setLoadStatus2(LoadStatus.SUC, "self_change_banner_view()");
                                    if (loadedImage == null) {
                                        Logger.e("TAG_FOR_BANNER", "self_change_banner_view(),onLoadingComplete(),loadedImage is null");
                                    } else {
                                        // The stored URL has its query removed when it carries an
                                        // id parameter.
                                        if (imgUrl.contains("?id=")) {
                                            imgUrl = imgUrl.substring(0, imgUrl.indexOf("?"));
                                        }
                                        Logger.e("TAG_FOR_BANNER", "self_change_banner_view(),onLoadingComplete(),imgUrl=" + imgUrl);
                                        adShowing.set(true);
                                        selfBannerLayout.setVisibility(View.VISIBLE);
                                        setBannerVisibility(1);
                                        selfBannerImageView.setImageBitmap(loadedImage);
                                        lastSelfImgUrl = imgUrl;
                                        onBannerVisible(null);
                                        // Recycles the previous bitmap only when it is a different
                                        // object, so the bitmap being shown is never recycled.
                                        if ((selfBannerBitmap != null) && (selfBannerBitmap != loadedImage)) {
                                            selfBannerBitmap.recycle();
                                            selfBannerBitmap = null;
                                        }
                                        selfBannerBitmap = loadedImage;
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String arg0,
                                                               View arg1) {
                                    setLoadStatus2(LoadStatus.IDLE, "self_change_banner_view()");
                                    adShowing.set(false);
                                    setBannerVisibility(-1);
                                }
                            });

                    sendEmptyMessageDelayed(-1205, minInterval);
                } else {
                    sendEmptyMessageDelayed(-1205, Math.max(3000, minInterval - this.lastSelfBannerTime.get()));
                }
                this.lastSelfBannerTime.set(nowTime);
            } else {
                // Same image as the one on screen: only reschedule the next change
                sendEmptyMessageDelayed(-1205, 30000L);
                this.lastSelfBannerTime.set(nowTime);
            }
        }
    }



    /**
     * Only closes the banner; nothing is reloaded here.
     */
    private void refreshBanner() {
        closeBanner();
    }

    /**
     * 翻页次数（随每页的统计参数 number 上报）
     */
    private final AtomicLong lastTickTime = new AtomicLong(0L);

    /**
     * 章节评论数正在加载
     */
    private boolean isAutoPlaying = false;

    /**
     * 已经请求过修改系统设置的权限（亮度、朗读）
     */
    private final AtomicBoolean permissionRequested = new AtomicBoolean(false);

    /**
     * 阅读菜单“更多”的弹窗
     */
    private PopupWindow popupMenu;

    private void dismissMenuPopup() {
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
    }

    /**
     * 整本购买：阅读界面内的整本购买面板（取到书价后 updateBuyInfo，点“整本购买”则 buyBook，
     * 已全买过的 onBookReady），关掉面板而没买时离开阅读（finishIfIdle）
     */
    private void gotoBuyWholeBook(Book book) {
        if (book == null) {
            return;
        }
        setPayPosition(PayPosition.zenben_buy);
        refreshPurchaseView();
    }

    /**
     * 把当前的书放入书架
     *
     * @param finishAfter 放好后关闭阅读界面
     */
    private void addToBookshelf(final boolean finishAfter) {
        Book book = getCurrentBook();
        if (book == null) {
            if (finishAfter) {
                finish();
            }
            return;
        }
        List<Book> books = new ArrayList<>();
        books.add(book);
        new AddBooksToShelfTask(this, books) {
            @Override
            protected void onSuccess(Integer added) throws Exception {
                super.onSuccess(added);
                setBookStatus(BookStatus.exists);
                AccountUtils.recordBookAddedToShelf(getCurrentBook().getBookID());
                BookShelfFragment.sendRefreshEvent();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (finishAfter) {
                    finish();
                }
            }
        }.execute();
    }

    /**
     * 不放入书架就离开
     */
    private void exitWithoutAdding() {
        finish();
    }

    /**
     * 打开时就要放入书架的书（从书城打开）：放入书架，不关闭界面
     *
     * @param showToast 放好后提示
     */
    private void markAddedToShelf(final boolean showToast) {
        Book book = getCurrentBook();
        if (book == null) {
            return;
        }
        List<Book> books = new ArrayList<>();
        books.add(book);
        new AddBooksToShelfTask(this, books) {
            @Override
            protected void onSuccess(Integer added) throws Exception {
                super.onSuccess(added);
                setBookStatus(BookStatus.exists);
                BookShelfFragment.sendRefreshEvent();
                if (showToast) {
                    ToastUtil.show(BookReadingActivityNew.this, "已放入书架");
                }
            }
        }.execute();
    }

    /**
     * 书正要打开：书架记下最近打开的书
     */
    private void markBookOpening(Book book) {
        if (book != null) {
            BookShelfFragment.setCurrentBookId(book.getBookID());
        }
    }

    /**
     * 登录的用户回到阅读界面：从服务器取余额
     */
    private void syncUser(String userId) {
        if (!StringUtil.isEmpty(userId)) {
            refreshGold();
        }
    }

    /**
     * 刚登录：同步用户，刷新购买状态
     */
    private void onUserLogin(String userId) {
        syncUser(userId);
        clearBuyHistory();
        postRunOnUi(new UITask(this) {
            @Override
            public void run() {
                updateBuyIcon();
            }
        });
    }

    /**
     * 菜单显示着时回到界面：刷新日夜间与购买图标
     */
    private void refreshBottomMenu() {
        updateNightModeView();
        updateBuyIcon();
    }

    /**
     * 显示菜单前：书名与日夜间状态
     */
    private void prepareBottomMenu() {
        Book book = getCurrentBook();
        if (book != null && book.getBookTitle() != null) {
            menuTitle.setText(book.getBookTitle().trim());
        }
        updateNightModeView();
    }

    /**
     * 弹出“更多”菜单前收起阅读设置
     */
    private void preparePopupMenu() {
        if (styleRoot.getVisibility() == View.VISIBLE) {
            toggleStyleLayout();
        }
    }

    private void hideSelectionMenu(String[] from) {
        selectionMenu.setVisibility(View.GONE);
        if (readerView != null) {
            readerView.resetSelectView();
        }
    }

    private void hideGuideLayout() {
        guideLayout.setVisibility(View.GONE);
    }

    /**
     * 请用户允许本应用修改系统设置，结果走 requestCode
     *
     * @param reason 要这个权限的功能
     */
    private void requestWriteSettings(int requestCode, String reason) {
        permissionRequested.set(true);
        ToastUtil.show(this, reason + "需要允许修改系统设置");
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 朗读面板开着时按朗读状态刷新播放图标
     */
    private void refreshAudioMenu() {
        if (speechSynthesizer != null && yuyinMenuRoot.getVisibility() == View.VISIBLE) {
            refreshPlayIcon();
        }
    }

    /**
     * 朗读引擎好了但没有待读的句子：读当前页
     */
    private void loadSpeechText() {
        PageInfo pi = readerView.getCurPageInfo();
        if (pi != null) {
            speak(pi.getSpeakNotes(), true);
        }
    }

    /**
     * 当前页没有可读的句子：翻到下一页接着读，已是书尾时不动
     */
    private void onSpeakQueueEmpty(Queue<Note> queue, Activity activity) {
        PageBuilder helper = readerView.getHelper();
        if (helper != null && !helper.isAtEnd()) {
            simulatePageTurn(true);
        }
    }

    /**
     * 关闭朗读定时（只停计时，不动界面）
     */
    private void switchSpeechTimer(boolean on) {
        if (!on && scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
    }

    /**
     * 开通会员
     */
    private void openVipPage() {
        int chapterIndex = 0;
        ReadRecord record = readerView.getCurrentReaderRecord();
        if (record != null) {
            chapterIndex = record.getChapterIndex();
        }
        startActivity(OpenVipActivity.createIntent(this, chapterIndex, BookReadingActivityNew.class.getName()));
    }

    /**
     * 去广告：会员免广告
     */
    private void showRemoveAdvertPage() {
        openVipPage();
    }

    /**
     * 分享完摘抄：收起分享卡片
     */
    private void onShareFinished() {
        clearShareViews();
    }


    /**
     * An empty key is never treated as bought.
     */
    public static boolean isInBuyHistory(String key) {
        return StringUtil.isNotEmpty(key) && getBuyHistory() != null && getBuyHistory().containsKey(key);
    }


    @Override
    protected void onReaderInfoLoaded(ReaderInfo readerInfo, Bundle bundle) {
        super.onReaderInfoLoaded(readerInfo, bundle);
        if (readerInfo != null) {
            Discount discount = readerInfo.getDiscount();
            discountHolder.set(discount);
            if (bundle != null) {
                String tClsName = bundle.getString("cls_name");
                // The discount banner is shown only for requests tagged with this class name
                // (compared case-insensitively), as restoreDiscountState does. The discount is
                // cached either way.
                boolean isCurrentPage = BookReadingActivityNew.class.getName().equalsIgnoreCase(tClsName);
                if (isCurrentPage) {
                    showDiscountBanner(discount);
                }

            }

        }
    }


    /**
     * A null map is ignored, so the cache is never replaced with null from here.
     */
    public static void setBuyHistory(HashMap<String, String> map) {
        if (map != null) {
            synchronized (settingsLock) {
                settingsCache = map;
            }
        }
    }


    public static void addBuyHistory(String key) {
        // Only the keys matter; the value is always empty.
        getBuyHistory().put(key, "");
    }
}
