package com.pelverix.activity;

import common.DensityUtil;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.iflytek.cloud.SpeechUtility;
import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.BookNoteDao;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.AddBookmarkTask;
import com.pelverix.task.CheckBookExistsTask;
import com.pelverix.task.DownloadTask;
import com.pelverix.task.online.LoadBuyedMapTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SearchModel;
import com.pelverix.util.SpeechSynthesizer;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdvertListener;
import enums.BookStatus;
import enums.LoadType;
import network.NetworkState;
import reader.page.ActivityCallback;
import reader.page.PageBuilder;
import theme.ThemeManager;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        ActivityCallback, NoteHandler, ReaderListener {

    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());


    /**
     * Shared by every instance of the activity and read by the key handlers. While it is null,
     * volume keys keep their normal system behaviour.
     */
    private static volatile ReadStyle currentStyle = null;

    private volatile SpeechSynthesizer speechSynthesizer;

    private SpeechSynthesisListener readerState;

    /**
     * Shared by every instance. addBookmark indexes it by the current record's chapter index, so
     * it must match the chapters of the book being read.
     */
    private static List<ChapterInfo> chapterList = null;

    @InjectView(R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;

    @InjectView(R.id.act_book_reading_grobal_progress_tv)
    TextView globalProgressText;

    @Inject
    BookNoteDao bookNoteDao;

    ImageView bgImage;

    Bitmap shareBitmap;

    @InjectView(R.id.layout_reader_share_top_scroll_view)
    ScrollView shareScrollView;

    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertImage;

    AdHandle adBanner;

    @InjectView(R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;

    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertBannerImage;

    SecondaryTitle advertConfig;

    @InjectView(R.id.layout_reader_bottom_menu_top_layout)
    View bottomMenuTop;
    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;

    @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
    RadioGroup shareRadioGroup;

    @InjectView(R.id.layout_reader_share_root_layout)
    View shareRootLayout;

    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoading;

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;

    @InjectView(R.id.act_read_sel_start_iv)
    ImageView selectionStartImage;

    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;

    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar daySeekBar;

    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;

    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSettingText;

    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;

    GlobalSearchAdapter searchAdapter = null;

    private AtomicBoolean audioChanged;

    ReadingHelper menuHelper;


    int currentPage;


    private String bookDetailText;

    AdClickForwarder adClickForwarder;

    AltBannerListener altBannerListener;

    AdEventLoader adEventLoader;

    MessageCallback messageCallback;

    /**
     * getStartPage and getEndPage return the values passed in as startChapter and endChapter.
     * selected starts at 0 until setSelected is called.
     */
    private static class ReadingPosition implements Serializable {

        private static final long serialVersionUID = 1L;

        private int startChapter, endChapter;
        private int startOffset, endOffset;

        private int selected = 0;

        private int wordCount;

        public ReadingPosition(int startChapter, int endChapter, int startOffset, int endOffset, int wordCount) {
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


    /**
     * Holds the adapter through a weak reference, so queued search results do not keep it alive.
     * Messages are dropped once it has been collected, or if it was constructed with null.
     */
    public static class SearchResultHandler extends Handler {


        private WeakReference<GlobalSearchAdapter> ref_adapter = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            super();
            if (adapter != null) {
                ref_adapter = new WeakReference<GlobalSearchAdapter>(adapter);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ref_adapter == null || ref_adapter.get() == null) return;
            GlobalSearchAdapter adapter = this.ref_adapter.get();
            // a single search hit to append to the list
            if (msg.what == 1380095568) {
                SearchModel.SearchResultItem item = (SearchModel.SearchResultItem) msg.obj;
                adapter.addItem(item, null);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                // Bundle.getInt yields 0 when "level" is absent, so the battery view would show
                // empty.
                int level = intent.getExtras().getInt("level");
                BookReadingActivityNew.this.batteryView.setPower(level);
            }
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

    String chapterTitle;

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
    public void onDeleteNote(Note _note) {
        if (bookNoteDao != null) {
            try {
                _note.setOpState(2);
                _note.setLastModifyTime(System.currentTimeMillis());
                bookNoteDao.saveOrUpdate(_note);
                reloadCurrentPage(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only ad clicks are acted on; they are reported as a chapter-content click.
     */
    private class MessageCallback implements AdvertListener {

        @Override
        public void onAdFailed(String errorCode) {

        }

        @Override
        public void onAdShown() {
        }

        @Override
        public void onAdLoaded(Object ad) {
        }

        @Override
        public void onAdClicked(Object ad) {
            BookReadingActivityNew.this.reportChapterContentClick();
        }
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
            dismissPopupMenu();
        }
        popupMenu = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopupMenu();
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
     * A null map is ignored, so the cache is never replaced with null from here.
     */
    public static void setBuyHistory(HashMap<String, String> map) {
        if (map != null) {
            synchronized (settingsLock) {
                settingsCache = map;
            }
        }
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

    /**
     * An empty key is never treated as bought.
     */
    public static boolean isInBuyHistory(String key) {
        return StringUtil.isNotEmpty(key) && getBuyHistory() != null && getBuyHistory().containsKey(key);
    }

    public static void addBuyHistory(String key) {
        // Only the keys matter; the value is always empty.
        getBuyHistory().put(key, "");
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
            User user = AccountUtils.getLoginUser();
            String userId = user != null ? user.getUserID() : "";
            Book book = getCurrentBook();
            for (Chapter chapter : chapterList2) {
                DownloadTask.start(BaseApplication.getDefaultMessageSender(), null, chapter, userId, book);
            }
        }
    }

}
