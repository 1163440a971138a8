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
                            sendEmptyMessageDelayed(-13, 600);
                            toggleBottomMenu();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ThemeManager.getInstance().apply(getGlobalView());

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
                SupperActivity.showAlertDialog(this, "错误提示", "参数异常，Book对象为空", "关闭", new DialogDismissListener.OnDialogCloseListener() {
                    @Override
                    public void onDismiss(Context context, Bundle data) {
                        BookReadingActivityNew.this.finish();
                    }
                }, null);
            }
        }
        // Ads and the unlock configuration load after the intent has been handled.
        loadAdvertContent2();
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
                SupperActivity.showAlertDialog(this, "错误提示", "参数异常，Book对象为空", "关闭", new DialogDismissListener.OnDialogCloseListener() {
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
                                SupperActivity.showAlertDialog(BookReadingActivityNew.this, "error", LogUtils.getStackTrace((Exception) getData()), "ok", null, null);
                            }
                        }
                    });
                }
            }
        }
        return handled;
    }

    private static void resetStatus() {
        // Sets a value other than 12 so gotoSingleBuy may open the buy page again.
        sentinelValue = -100;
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
     * whole-book purchase. A tip-bearing call also resets the reader first.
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
            ReadRecord _tmp = readerView.getHelper().getLastRecord();
            // Decides whether to wait instead of opening the buy page. It never waits when arg1 is
            // 1 or the last record is chapter 0, page 0. Otherwise the first call, with no stored
            // page, only records the page and returns. A later call waits while the stored page
            // reports that it is displayed.
            boolean isWait = arg1 == 1 ? false : ((_tmp != null && _tmp.getChapterIndex() == 0 && _tmp
                    .getPageIndex() == 0) ? false
                    : (loadTask == null ? true : loadTask.isDisplayed()));
            // The page is stored before the early return so the next call can compare against it.
            loadTask = _cloud;
            if (isWait) {
                return;
            }

        } else {
            Logger.e(tag, "pi is null");
        }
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
