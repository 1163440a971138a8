/*
 * Part of the book-reading screen, which takes view clicks, touches, list and radio selections,
 * seek bar changes and reader callbacks through the interfaces it implements. A static cache keeps
 * one book's chapter list across instances and is replaced whenever another book's list arrives.
 * Search results reach a GlobalSearchAdapter through a Handler that holds the adapter only weakly.
 * A broadcast receiver sends battery level changes to the battery view, and an ad listener reports
 * ad clicks. ReadingPosition is a serializable record of a text span.
 */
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


    /**
     * Static, so every instance of the activity shares one event type, built from the class's
     * fully qualified name.
     */
    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());

    /**
     * Static and volatile, so the style is shared by all instances and a write on one thread is
     * visible to reads on another.
     */
    private static volatile ReadStyle currentStyle = null;

    private volatile SpeechSynthesizer speechSynthesizer;

    /**
     * Shared across instances together with cachedBookId; it stays null until cacheChapterList
     * receives a non-empty list.
     */
    private static List<ChapterInfo> chapterList = null;

    /**
     * Starts empty, so the first call with a non-empty id always takes the else branch and records
     * that id.
     */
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
     * Only clicks have an effect; load, failure and close callbacks do nothing.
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
     * the list replaces any list cached for another book and bookId becomes cachedBookId.
     */
    public static void cacheChapterList(String bookId, List<ChapterInfo> list) {
        // The list is checked before the id, so an empty result never clears a list that is
        // already cached.
        if (list == null || list.size() == 0) {
            return;
        }
        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        // Example: if cachedBookId is "AB12" and bookId is "ab12", this branch runs and the stored
        // id keeps its original "AB12" casing.
        if (StringUtil.isNotEmpty(cachedBookId) && cachedBookId.equalsIgnoreCase(bookId)) {
            chapterList = list;
        } else {
            chapterList = list;
            cachedBookId = bookId;
        }
    }

    /**
     * Holds the chapter indices, offsets and word count of a span, which are fixed at
     * construction. Only selected, which starts at 0, can change afterwards.
     */
    private static class ReadingPosition implements Serializable {

        /**
         * A fixed version id keeps serialized instances readable as long as the field layout stays
         * the same.
         */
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

        /**
         * Returns the start chapter index passed to the constructor. getEndPage likewise returns
         * the end chapter index.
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
     * Holding the adapter through a WeakReference lets it be collected while messages are still
     * queued. If the adapter passed in is null, adapterRef stays null and every message is
     * dropped.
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
            // The weak referent may have been cleared since construction, so each message checks
            // it before the adapter is used.
            if (adapterRef == null || adapterRef.get() == null) return;
            GlobalSearchAdapter adapter = adapterRef.get();
            // Only messages whose what matches this constant are handled. For those, obj must be a
            // SearchResultItem or the cast throws, and each result triggers its own
            // notifyDataSetChanged so the list refreshes per item.
            if (msg.what == 1380095568) {
                adapter.addItem((SearchModel.SearchResultItem) msg.obj, null);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles only ACTION_BATTERY_CHANGED. Other actions reaching this receiver are ignored.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                Bundle extras = intent.getExtras();
                // Bundle.getInt returns 0 when the "level" extra is missing, so the battery view
                // then shows zero.
                int level = extras.getInt("level");
                batteryView.setPower(level);
            }
        }

    }

}
