package com.pelverix.activity;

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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import reader.page.ActivityCallback;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.iflytek.cloud.SpeechUtility;
import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.CurlView;
import com.pelverix.model.Book;
import com.pelverix.model.Book.BookType;
import com.pelverix.model.BookClubInfo;
import com.pelverix.model.LandInfo;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.VipInfo;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AdvertNavigator;
import com.pelverix.util.AppUtils;
import com.pelverix.util.SearchModel;
import com.pelverix.util.SpeechSynthesizer;
import com.pelverix.widget.BatteryView;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.AdvertListener;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import app.data.model.UploadManager;
import theme.ThemeManager;
import common.GsonUtil;
import common.StringUtil;
import common.ToastUtil;
import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;
import web.FeedbackConfig;

public class BookReadingActivityNew extends R2cActivity
        implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback,
        NoteHandler, ReaderListener {


    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());

    /**
     * Static, so every instance of this activity shares one reading style; it may be null, and the
     * theme toggle checks for that before changing it.
     */
    private static volatile ReadStyle currentStyle = null;

    private volatile SpeechSynthesizer speechSynthesizer;

    /**
     * Static chapter cache shared across instances of this activity; it is filled only through
     * cacheChapterList().
     */
    private static List<ChapterInfo> chapterList = null;

    private static String cachedBookId = "";

    @InjectView(R.id.layout_reader_progress_chapter_pre)
    View chapterPreView;

    @InjectView(R.id.layout_reader_progress_chapter_next)
    View chapterNextView;

    @InjectView(R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;

    @InjectView(R.id.act_book_reading_battery_tv)
    BatteryView batteryView;

    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton;

    /**********************************************
     * 分享
     *******************************/
    TextView shareBookTitle;
    Bitmap shareBitmap;

    @InjectView(R.id.layout_reader_share_top_scroll_view)
    ScrollView shareScrollView;

    /**********************************************
     * end 分享
     *******************************/
    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    @InjectView(R.id.act_book_reading_rd_close)
    View closeButton;

    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertImage;

    @InjectView(R.id.act_book_reading_adv_tips)
    TextView advertTipsView;

    @InjectView(R.id.act_book_reading_gdt_banner_close_iv_layout)
    ViewGroup bannerCloseLayout;

    @InjectView(R.id.act_book_reading_gdt_banner_close_iv)
    ImageView bannerCloseImage;

    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvertImage;

    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertFirstImage;

    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertBannerImage;

    SecondaryTitle advertConfig;

    /**
     * 临时用
     */
    @InjectView(R.id.layout_reader_advert_tmp_1_tmp_two)
    View advertTmpView;

    @InjectView(R.id.layout_reader_yuyin_speaker_more)
    View speakerMoreView;

    @InjectView(R.id.layout_reader_yuyin_exit)
    View yuyinExitView;

    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;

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

    @InjectView(R.id.layout_reader_share_btn)
    View shareButton;

    int stateFlag;

    /**
     * Only ad clicks are acted on, and they are reported as chapter-end clicks. Failures, loads
     * and closes are ignored.
     */
    private class AdEventLoader implements AdvertListener {


        @Override
        public void onAdFailed(String message) {

        }

        @Override
        public void onAdLoaded(Object data) {

        }

        @Override
        public void onAdClicked(Object data) {
            reportChapterEndClick();
        }

        @Override
        public void onAdClosed() {

        }

    }

    /**
     * Keeps the chapter list for a book. A null or empty list, or an empty book id, is ignored. If
     * the id matches cachedBookId (ignoring case), the new list replaces the cached one. Otherwise
     * the list is stored only when nothing is cached yet, so a list cached earlier for some book
     * is not overwritten.
     */
    public static void cacheChapterList(String bookId, List<ChapterInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        if (StringUtil.isNotEmpty(cachedBookId) && cachedBookId.equalsIgnoreCase(bookId)) {
            chapterList = list;
        } else {
            if (chapterList == null || chapterList.size() == 0) {
                chapterList = list;
            }
        }
    }

    /**
     * Serializable so it can travel in a Bundle or Intent. selected starts at 0, and the other
     * fields are fixed at construction.
     */
    private static class ReadingPosition implements Serializable {

        private static final long serialVersionUID = 1L;
        private int selected = 0;
        private int startChapter;
        private int endChapter;
        private int startOffset;
        private int endOffset;
        private int wordCount;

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
     * Holds the adapter through a WeakReference so queued messages do not keep it alive. With no
     * adapter, or once it has been collected, every message is dropped.
     */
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
            if (adapterRef == null || adapterRef.get() == null) return;
            GlobalSearchAdapter adapter = adapterRef.get();
            // Only messages with this exact what code add a result; all other codes are ignored.
            // msg.obj must be a SearchResultItem or the cast throws.
            if (msg.what == 1380095568) {
                adapter.addItem((SearchModel.SearchResultItem) msg.obj, null);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * ACTION_BATTERY_CHANGED carries the charge in the "level" extra. Bundle.getInt returns 0 when
     * that key is absent, so the view then shows 0.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                Bundle extras = intent.getExtras();
                int level = extras.getInt("level");
                batteryView.setPower(level);
            }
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
        params.put("KEY_FROM_PAGE_HISTORY", SupperActivity.getFromPageHistory(getIntent(), null));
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
            if (v == advertImage) {
                if (advertConfig != null) {
                    reportMenuBannerClick(AdPlatform.self);
                    LandInfo landInfo = advertConfig.getLand();
                    landInfo.setTempIntentData(buildAdvertParams());
                    AdvertNavigator.open(this, landInfo);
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
                            || pi.getLineList() == null
                            || pi.getLineList().size() <= 0) {
                        openBook(createInitialProgress(), false, "onClick(buyBookDialogLayout)");
                    }
                }
            } else if (v.getId() == R.id.popup_book_reading_menu_book_detail) {
                AppUtils.trackEvent("Read_Nav_Click", "书籍详情");
                dismissMenuPopup();
                // The source tag joins class name, title, type name and origin with underscores,
                // for example "BookReadingActivityNew_Title_ONLINE_x".
                startActivity(BookDetailsActivity.createIntent(BookReadingActivityNew.this, book, BookReadingActivityNew.class.getSimpleName() + "_" + book.getBookTitle() + "_" + book.getBookType().name() + "_" + book.getBookFrom()));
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
                    startActivity(WebViewActivity.createBrowseIntent(BookReadingActivityNew.this, book.getBookTitle(), url, false));
                } else {
                    BookClubInfo clubInfo = new BookClubInfo(book.getBookID(), book.getBookDesc(), book.getBookTitle(), book.getBookCoverURL(), 0);
                    clubInfo.setCartoon(book.isCartoonBook());
                    startActivity(BookClubSpecialActivity.createIntent(BookReadingActivityNew.this, clubInfo, clubInfo.isCartoon()));
                }
                commentsCountView.setVisibility(View.GONE);
            } else if (v == nightView) {
                // Reads the theme before flipping it, so the tracked label and currentStyle both
                // use the state before the switch.
                boolean isNight = "night".equals(ThemeManager.getInstance().getTheme());
                AppUtils.trackEvent("Read_Tabbar_Click", isNight ? "白天" : "黑夜");
                String theme = isNight ? "day" : "night";
                ThemeManager.getInstance().setTheme(theme);
                sendEvent(new Event(EventType.any, SettingService.EVENT_THEME_CHANGED));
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
                exitSpeech();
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
                            buyWholeBook(book);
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

}
