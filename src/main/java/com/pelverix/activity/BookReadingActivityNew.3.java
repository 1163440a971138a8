package com.pelverix.activity;

import analytics.BookActionRecorder;
import analyticsmodel.BookAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.core.ReadStyleConverter;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.ReadTheme;
import com.pelverix.model.ReadingExtra;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookInfoUpdateTask;
import com.pelverix.task.BookOpenTask;
import com.pelverix.task.FattenedBookTask;
import com.pelverix.task.LoadBookByIdTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.ReaderTaskManager;
import com.pelverix.task.online.ChapterListUpdateTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SearchModel;
import com.pelverix.util.SpeechSynthesizer;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdvertListener;
import common.DensityUtil;
import common.StringUtil;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import reader.page.ActivityCallback;
import reader.page.PageBuilder;
import theme.ThemeManager;
import tracking.ActionType;
import tracking.AppPage;
import app.data.model.UploadManager;

import roboguice.inject.InjectView;

/**
 * Reading screen; the listener interfaces route clicks, touches, grid picks, radio changes,
 * seek-bar moves, page callbacks, notes and reader events here.
 */
public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback, NoteHandler, ReaderListener {

    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());
    /**
     * Static, so shared by every instance of this activity; onDestroy sets it back to null, and
     * code reading it must handle null.
     */
    private static volatile ReadStyle currentStyle = null;
    @InjectView(com.pelverix.R.id.layout_reader_progress_chapter_next)
    View chapterNextView;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;
    @Inject
    ReadRecordDao bookRepository;
    ImageView bgImage;

    @InjectView(com.pelverix.R.id.act_book_reading_gdt_banner_group)
    RelativeLayout adContainer;

    AdHandle adBanner;
    ReadingExtra readingExtra;

    @InjectView(com.pelverix.R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;
    @InjectView(com.pelverix.R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(com.pelverix.R.id.act_book_reading_progress_loading)
    View progressLoading;
    @InjectView(com.pelverix.R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    @InjectView(com.pelverix.R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar loadBar;
    @InjectView(com.pelverix.R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar loadBarNight;

    private String bookId;

    @InjectView(com.pelverix.R.id.act_read_sel_end_iv)
    ImageView selEndIv;
    @InjectView(com.pelverix.R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;
    @InjectView(com.pelverix.R.id.layout_reader_style_seekbar_night)
    SeekBar nightSeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGridView;
    FontThemeAdapter fontThemeAdapter;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYuyin;
    private int statusBarHeight = 0;
    private AtomicBoolean audioChanged;
    private long autoHideDelayMs;
    private ReadRecord bookLoader;

    private volatile SpeechSynthesizer speechSynthesizer;

    private volatile PageInfo activeTask;

    ScheduledFuture scheduledFuture;
    SparseArray<TextView> chapterTexts;
    private final AtomicBoolean screenOn;
    private volatile int pageTurnCount2;
    private int shareBgIndex;

    /**
     * Used for the chapter-end ad; only clicks are forwarded, and load, failure and close are
     * ignored.
     */
    private class AdEventLoader implements AdvertListener {

        @Override
        public void onAdLoaded(Object obj) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClick(Object obj) {
            reportChapterEndClick();
        }

        @Override
        public void onAdClose() {

        }
    }

    /**
     * Used for the in-chapter ad; only clicks are reported.
     */
    private class AdEventReceiver implements AdvertListener {

        @Override
        public void onAdLoaded(Object obj) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClick(Object obj) {
            reportChapterContentClick();
        }

        @Override
        public void onAdClose() {

        }
    }

    /**
     * Used for the interstitial ad; the clicked object is passed through to the report.
     */
    private class AdClickForwarder implements AdvertListener {

        @Override
        public void onAdLoaded(Object obj) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClick(Object obj) {
            reportInterstitialClick(obj);
        }

        @Override
        public void onAdClose() {

        }
    }

    /**
     * Holds a span of text from a start chapter and offset to an end chapter and offset, with its
     * word count and a selected flag that starts at 0.
     */
    private static class ReadingPosition implements Serializable {

        /**
         * Fixed serial id, so stored forms stay readable while the field set stays compatible.
         */
        private static final long serialVersionUID = 1L;

        private int startChapter;

        private int endChapter;

        private int startOffset;

        private int endOffset;

        private int selected = 0;

        private int wordCount;

        public ReadingPosition(int startChapter, int endChapter, int startOffset,
                               int endOffset, int wordCount) {
            super();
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
         * Returns the start chapter index, not a page index.
         */
        public int getStartPage() {
            return startChapter;
        }

        /**
         * Returns the end chapter index.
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
     * Keeps the adapter behind a weak reference so pending messages do not keep it alive; with a
     * null or collected adapter, every message is dropped.
     */
    public static class SearchResultHandler extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            if (adapter != null) {
                adapterRef = new WeakReference<GlobalSearchAdapter>(adapter);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (adapterRef == null || adapterRef.get() == null) {
                return;
            }

            GlobalSearchAdapter adapter = adapterRef.get();
            // Any other message code is ignored.
            switch (msg.what) {
                // a single search result is delivered in msg.obj
                case 1380095568:
                    SearchModel.SearchResultItem item = (SearchModel.SearchResultItem) msg.obj;
                    adapter.addItem(item, null);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {

        /**
         * Only battery-change broadcasts update the indicator; others are ignored.
         */
        @Override
        public void onReceive(Context c, Intent i) {
            if (android.content.Intent.ACTION_BATTERY_CHANGED.equals(i.getAction())) {
                int current = i.getExtras().getInt("level");
                batteryView.setPower(current);
            }
        }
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
                        new FattenedBookTask(getContext(), finalBookId).execute();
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
            UploadManager.addToDB(createPageAction(ActionType.view, null, AppPage.page_self.name())
                    .addPageHistoryMap(buildPageHistory()));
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
                                    BookShelfFragment.sendReloadEvent2();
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
                BookShelfFragment.sendReloadEvent2();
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
        if (this.activeTask != null
                && this.bookLoader != null
                && this.readerView != null
                && this.readerView.getHelper() != null) {
            String oldBookId = this.bookLoader.getBookId();
            ReadRecord rr = this.activeTask.getReadRecord();
            if (rr != null && !rr.getBookId().equals(oldBookId)) {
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
        User user = AccountUtils.getLoginUser();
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
                    ReadRecordAllListLoadTask.updateRecordCache(book.getBookID(), rr);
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
            AdHandle chapterEndAd = MainActivity.getChapterEndAd();
            if (chapterEndAd != null) {
                chapterEndAd.destroy();
            }
            AdHandle chapterContentAd = MainActivity.getChapterContentAd();
            if (chapterContentAd != null) {
                chapterContentAd.destroy();
            }
            AdHandle interstitialAd = MainActivity.getInterstitialAd();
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
        if (backgroundBitmap != null) {
            try {
                // The image view is cleared before its bitmap is recycled, so it never draws a
                // recycled bitmap.
                selfBannerImageView.setImageBitmap(null);
                backgroundBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            backgroundBitmap = null;
        }
        if (bgImage != null) {
            bgImage.setImageDrawable(null);
        }
        if (shareBitmap != null && !shareBitmap.isRecycled()) {
            shareBitmap.recycle();
        }
        ThemeManager.getInstance().unregisterView(getGlobalView());
        clearListeners();
        try {
            PageBuilder.clearNotes();
            // The battery receiver is unregistered only when it was created.
            if (this.batteryReceiver != null) {
                this.unregisterReceiver(this.batteryReceiver);
            }
            if (globalSearchAdapter != null) {
                globalSearchAdapter.destory();
                globalSearchAdapter = null;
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

        if (chapterList != null) {
            chapterList.clear();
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
}
