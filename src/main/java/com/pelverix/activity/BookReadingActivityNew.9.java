package com.pelverix.activity;

import common.GsonUtil;
import common.LogUtils;
import common.StringUtil;
import common.ToastUtil;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import exceptions.FatalException;
import reader.page.ActivityCallback;
import service.BookService;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.SpeechUtility;
import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig;
import com.pelverix.model.BfdParams;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.SpeakerInfo;
import com.pelverix.model.TtsResponse;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.model.Book;
import com.pelverix.task.BatchBuyTask;
import com.pelverix.task.BookBuyTask;
import com.pelverix.task.CheckBoughtTask;
import com.pelverix.task.DownloadTask;
import com.pelverix.task.online.OnlineBookOpenTask;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.SearchModel;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SpeechSynthesizer;
import com.pelverix.util.AppUtils;
import com.pelverix.util.StatUtil;
import com.ads.mediation.AdvertListener;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements ActivityCallback,
        NoteHandler, ReaderListener,
        android.view.View.OnClickListener, android.view.View.OnTouchListener,
        android.widget.AdapterView.OnItemClickListener,
        android.widget.RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());

    @InjectView(R.id.act_book_reading_grobal_progress_tv) TextView globalProgressText;
    @InjectView(R.id.layout_reader_bottom_menu_buy) ImageView buyButton;
    @InjectView(R.id.layout_reader_bottom_menu_night_iv) ImageView nightIcon;
    Bitmap bitmap;
    @InjectView(R.id.layout_reader_advert_tmp_1_tmp_two) View advertTmpView;
    @InjectView(R.id.layout_reader_yuyin_time_15) RadioButton timer15Button;
    @InjectView(R.id.layout_reader_yuyin_time_30) RadioButton timer30Button;
    @InjectView(R.id.layout_reader_yuyin_time_60) RadioButton yuyinTime60Radio;
    @InjectView(R.id.layout_reader_yuyin_time_90) RadioButton time90Button;
    @InjectView(R.id.layout_reader_share_btn) View shareButton;
    @InjectView(R.id.layout_reader_share_bottom_layout) View shareBottomLayout;
    @InjectView(R.id.act_book_reading_progress_loading) View progressLoading;

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro) ProgressBar progressBar;
    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night) ProgressBar nightProgressBar;
    @InjectView(R.id.act_read_sel_start_iv) ImageView selStartImage;
    @InjectView(R.id.act_read_sel_end_iv) ImageView selEndIv;
    @InjectView(R.id.layout_reader_style_content_group) ViewGroup styleContentGroup;
    @InjectView(R.id.layout_reader_style_font_size_plus) TextView fontSizePlusView;
    @InjectView(R.id.layout_reader_style_font_theme_lv) GridView fontThemeGrid;
    @InjectView(R.id.layout_reader_bottom_menu_options) View bottomMenuOptions;

    private final AtomicBoolean exitPending;

    /**
     * Static, so the chapter list is shared by every instance of this activity and outlives any
     * one of them.
     */
    private static List<ChapterInfo> chapterList = null;

    private volatile SpeechSynthesizer speechSynthesizer;
    ScheduledExecutorService scheduler;
    ScheduledFuture scheduledFuture;
    AdClickForwarder bannerListener;
    AdEventLoader audioListener;
    private int pendingChapterIndex;

    /**
     * Only clicks are handled. Show, failure and close events are ignored.
     */
    private class AdEventLoader implements AdvertListener {

        @Override
        public void onAdShow(Object o) {
        }

        @Override
        public void onAdFailed(String s) {
        }

        @Override
        public void onAdClick(Object o) {
            reportChapterEndClick();
        }

        @Override
        public void onAdClose() {
        }
    }

    /**
     * Only clicks are handled, and they are reported the same way as in AdClickForwarder.
     */
    private class AltBannerListener implements AdvertListener {

        @Override
        public void onAdShow(Object o) {
        }

        @Override
        public void onAdFailed(String s) {
        }

        @Override
        public void onAdClick(Object o) {
            reportInterstitialClick(o);
        }

        @Override
        public void onAdClose() {
        }
    }

    private class AdClickForwarder implements AdvertListener {

        @Override
        public void onAdShow(Object o) {
        }

        @Override
        public void onAdFailed(String s) {
        }

        @Override
        public void onAdClick(Object o) {
            reportInterstitialClick(o);
        }

        @Override
        public void onAdClose() {
        }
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

                User user = AccountUtils.getCurrentUser();
                // Stays an empty string when no user is logged in. Downloads and the bought marker
                // then use "".
                String userID = "";
                if (user != null) {
                    userID = user.getUserID();
                }

                // Queues a download for every chapter this task returned.
                for (Chapter chapter : getChapters()) {
                    DownloadTask.enqueue(BaseApplication.getDefaultMessageSender(), null, chapter, userID, getSource());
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
                            readRecord = readerView.getHelper().getCurrentRecord();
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
     * Requires getCurrentBook() to be non-null.
     */
    private boolean isChapterCached(Chapter chapter) {
        String resPath = AnalyticsUtil.getChapterFilePath(getCurrentBook().getBookID(), chapter.getId());
        File file = new File(resPath);
        // A missing file, a directory, or a file of 10 bytes or fewer all count as not cached.
        return file.exists() && file.isFile() && file.length() > 10;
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
        int isWatchChapterAd = AccountUtils.getAppConfig().getA4();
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
     * Serializable with a fixed serialVersionUID, so saved instances stay readable as long as the
     * fields keep their shape. The getStartPage and getEndPage methods return the chapter fields.
     */
    private static class ReadingPosition implements Serializable {

        private static final long serialVersionUID = 1L;
        private int selected = 0;
        private int startChapter, endChapter, startOffset, endOffset, wordCount;

        public ReadingPosition(int startChapter, int endChapter,
                               int startOffset, int endOffset, int wordCount) {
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

    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only battery-changed broadcasts update the view. The "level" extra is passed through
            // unchanged.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // 获取当前电量
                int level = intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }
    }

    private void showProgress(String msg) {
        super.showProgressDialog(msg);
    }

    private void closeProgress() {
        super.closeProgressDialog();
    }

    /**
     * Holds the adapter only weakly, so pending messages do not keep it alive. Messages that
     * arrive after it is collected, or that carry any other what value, are dropped.
     */
    public static class SearchResultHandler extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            super();
            if (adapter != null) {
                adapterRef = new WeakReference<GlobalSearchAdapter>(adapter);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (adapterRef != null && adapterRef.get() != null) {
                GlobalSearchAdapter adapter = adapterRef.get();
                if (msg.what == 1380095568) {
                    // Every accepted message adds one item and refreshes the whole list.
                    adapter.addItem((SearchModel.SearchResultItem) msg.obj, null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
