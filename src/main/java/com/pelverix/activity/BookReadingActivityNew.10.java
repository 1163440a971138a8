package com.pelverix.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.iflytek.cloud.SpeechError;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.task.BatchBuyTask;
import com.pelverix.task.CommentCountTask;
import com.pelverix.task.DownloadTask;
import com.pelverix.task.LoadVipTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AppUtils;
import com.pelverix.util.SearchModel;
import com.pelverix.util.TTSHelper;
import com.ads.mediation.AdvertListener;

import common.ExceptionUtil;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;
import exceptions.FatalException;
import reader.page.ActivityCallback;
import reader.page.PageBuilder;
import reader.page.PageItem;
import tracking.ActionType;
import app.data.model.UploadManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity
        implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback,
        NoteHandler, ReaderListener {
    private static List<ChapterInfo> chapterList;
    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());
    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoading;
    @InjectView(R.id.act_book_reading_grobal_progress_tv)
    TextView globalProgressText;
    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;
    @InjectView(R.id.layout_reader_bottom_menu_night_iv)
    ImageView nightIcon;
    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;
    @InjectView(R.id.act_read_sel_start_iv)
    ImageView selStartImage;
    @InjectView(R.id.act_read_sel_end_iv)
    ImageView selEndIv;
    @InjectView(R.id.act_read_sel_canvas_sv)
    SelectionView selectionView;
    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;
    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;
    @InjectView(R.id.layout_reader_progress_seekbar_night)
    SeekBar nightProgressSeekBar;
    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;
    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;
    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;
    @InjectView(R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;

    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;

    private int awardUserTotal;
    private Animator rotateForwardAnimator;
    private Animator hideAnimator;
    private String lastLoadedTitle;

    private final AtomicBoolean exitPending;
    private int pendingChapterIndex;

    public static class SearchResultHandler extends Handler {

        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            if (adapter != null) {
                this.adapterRef = new WeakReference<GlobalSearchAdapter>(adapter);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped when no adapter was given or it has been collected. The weak
            // reference keeps this handler from holding the adapter alive.
            if (this.adapterRef != null && this.adapterRef.get() != null) {
                GlobalSearchAdapter adapter = this.adapterRef.get();
                // Only this message code is handled, and its obj must be a SearchResultItem or the
                // cast throws.
                if (msg.what == 1380095568) {
                    SearchModel.SearchResultItem item = (SearchModel.SearchResultItem) msg.obj;
                    adapter.addItem(item, null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                // Expects the battery intent to carry extras holding "level".
                int level = intent.getExtras().getInt("level");
                BookReadingActivityNew.this.batteryView.setPower(level);
            }
        }
    }

    /**
     * Of the ad callbacks, only clicks are acted on. Failures, loads and closes are ignored.
     */
    private class AltBannerListener implements AdvertListener {

        @Override
        public void onAdClicked(Object adObject) {
            reportInterstitialClick(adObject);
        }

        @Override
        public void onAdFailed(String code) {

        }

        @Override
        public void onAdLoaded(Object adObject) {

        }

        @Override
        public void onAdClosed() {

        }

    }

    private class AdEventReceiver implements AdvertListener {
        @Override
        public void onAdClicked(Object adObject) {
            reportChapterContentClick();
        }

        @Override
        public void onAdFailed(String code) {

        }

        @Override
        public void onAdLoaded(Object adObject) {

        }

        @Override
        public void onAdClosed() {

        }


    }

    private class AdEventLoader implements AdvertListener {
        @Override
        public void onAdClicked(Object adObject) {
            reportChapterEndClick();
        }

        @Override
        public void onAdFailed(String code) {

        }

        @Override
        public void onAdLoaded(Object adObject) {

        }

        @Override
        public void onAdClosed() {

        }
    }

    private class AdClickForwarder implements AdvertListener {
        @Override
        public void onAdClicked(Object adObject) {
            reportInterstitialClick(adObject);
        }

        @Override
        public void onAdFailed(String code) {

        }

        @Override
        public void onAdLoaded(Object adObject) {

        }

        @Override
        public void onAdClosed() {

        }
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
        int chapterSize = helper.getChapterSize();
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
            ChapterInfo info = (ChapterInfo) helper.getChapterList().get(index);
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
                    DownloadTask.enqueue(this, null, chapter, userId, getBook());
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
        int totalNeedCoin2 = calcBatchPrice(batchChapters, totalNeedCoin, getBook());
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
                showCoinDialog(totalNeedCoin2, 2);
                unlockBatch(batchChapters, totalNeedCoin, getBook());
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
                    showProgress("处理中...");
                }

                @Override
                protected void onSuccess(Boolean result) throws Exception {
                    super.onSuccess(result);
                    // Downloads are queued and the UI refreshed only when the server reports
                    // success. A false result leaves everything unchanged.
                    if (result) {
                        recordBatchPurchase(getBook(), getChapters());
                        UploadManager.addToDB(createEvent(ActionType.purchase, null, "金币消耗").addParamForAction("gold", getCount()));
                        AppUtils.trackEvent("Read_Batch_Purchase", "" + getCount());
                        User user = AccountUtils.getUser();
                        String downloadAuthorId = "";
                        if (user != null) {
                            downloadAuthorId = user.getUserID();
                        }
                        for (Chapter chapter : getChapters()) {
                            DownloadTask.enqueue(BaseApplication.getDefaultMessageSender(), null, chapter, downloadAuthorId, getBook());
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
                        showLoginPrompt();
                    } else {
                        super.onException(e);
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    // The progress dialog opened in onPreExecute is always closed, whether the
                    // task succeeded or failed.
                    super.onFinally();
                    closeProgress();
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

    /**
     * The fixed serialVersionUID keeps stored instances readable as long as the fields stay
     * compatible. selected starts at 0.
     */
    private static class ReadingPosition implements Serializable {
        private static final long serialVersionUID = 1L;
        private int selected = 0;
        private int startChapter;
        private int endChapter;
        private int startOffset;
        private int endOffset;
        private int wordCount;

        public ReadingPosition(int startChapter, int endChapter, int startOffset,
                               int endOffset, int wordCount) {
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
         * Returns startChapter. getEndPage likewise returns endChapter.
         */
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
            currentPageNumber = helper.getCurrentRecord().getChapterIndex();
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
        return readerView.getHelper().getChapterSize();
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
                                readerView.getHelper().updateCommentCount(chapterIndex, commentCount, awardUserTotal);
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
                helper.updateCommentCount(chapterIndex, commentCount, awardUserTotal);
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
                    postRunOnUi(new UITask(this, ExceptionUtil.getStackTrace(e)) {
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
            mainActivity.postRunOnUi(new UITask(SupperApplication.getAppContext(), bundle) {
                @Override
                public void run() {
                    String errMsg = getExtra().getString("err_msg");
                    ToastUtil.show(SupperApplication.getAppContext(), errMsg);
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
                                        mainActivity.readerView.getHelper().setReadNote(nextNote);
                                    }
                                }
                                mainActivity.pageTurnCount2 = mainActivity.pageTurnCount2 + 1;
                                mainActivity.activeTask = mainActivity.readerView.loadNextPageInfoByTTSHelper(mainActivity.screenOn.get());
                                if (mainActivity.activeTask != null) {
                                    Queue<Note> queue = mainActivity.activeTask.getNoteQueue();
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
                                TTSHelper.reinitialize(mainActivity);
                            } else {
                                ToastUtil.show(SupperApplication.getAppContext(), "(b)语音合成失败,错误码: " + errorCode);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
