package com.pelverix.activity;

import dialog.AlertDialogFactory;
import common.DensityUtil;
import common.StringUtil;
import common.ToastUtil;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ads.AdItem;
import app.data.model.UploadManager;
import permission.PermissionCallback;
import permission.PermissionManager;
import com.ads.mediation.AdBinder;
import com.ads.mediation.AdFactory;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdInfo;
import com.ads.mediation.AdManager;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.AdvertListener;
import com.ads.mediation.impl.AdListResult;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.FeatureFlags;
import com.pelverix.util.SearchModel;
import com.pelverix.widget.BatteryView;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import pub.devrel.easypermissions.EasyPermissions;
import reader.page.ActivityCallback;
import reader.page.PageItem;
import roboguice.inject.InjectView;
import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;

public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener ,
        ActivityCallback,NoteHandler,ReaderListener {

    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());

    @InjectView(R.id.act_book_reading_battery_tv)
    BatteryView batteryView;

    private AdHandle baiduBanner;
    private View bannerView;

    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;
    /**
     * Minimum gap between Baidu banner refreshes, measured against lastRefreshTime.
     */
    private long adRefreshDelayMs;

    @InjectView(R.id.act_book_reading_gdt_banner_close_iv)
    ImageView bannerCloseImage;
    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvertImage;
    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertFirstImage;

    @InjectView(R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;


    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoading;

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;

    @InjectView(R.id.act_read_sel_start_iv)
    ImageView selStartImage;
    @InjectView(R.id.act_read_sel_end_iv)
    ImageView selEndIv;

    @InjectView(R.id.layout_reader_style_seekbar_night)
    SeekBar styleNightSeekBar;
    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;
    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;
    @InjectView(R.id.layout_reader_bottom_menu_comments)
    View commentsButton;

    GlobalSearchAdapter searchAdapter = null;
    /**
     * Atomic because refresh timing is read and written from ad callbacks and from delayed
     * messages.
     */
    private final AtomicLong lastRefreshTime;
    private int bannerRetryCount;

    private volatile AdPlatform bannerType;

    private final AtomicBoolean hasAdvert;

    private final AtomicBoolean adShowing;

    private final String adKey;

    private int baiduLoadCount;
    /**
     * While false, Baidu banner refreshes are skipped without being rescheduled.
     */
    private final AtomicBoolean screenOn;

    /**
     * Only onClick does anything here. Show, failure and close callbacks are ignored.
     */
    private class ChapterEndAdvertListener implements AdvertListener {
        @Override
        public void onShow(Object ad) {}

        @Override
        public void onFailed(String msg) {}

        @Override
        public void onClick(Object ad) {
            BookReadingActivityNew.this.reportChapterEndClick();
        }

        @Override
        public void onClose() {}
    }

    /**
     * Same shape as the chapter-end listener, but clicks are reported as chapter-content clicks.
     */
    private class ChapterContentAdvertListener implements AdvertListener {
        @Override
        public void onShow(Object ad) {}

        @Override
        public void onFailed(String msg) {}

        @Override
        public void onClick(Object ad) {
            BookReadingActivityNew.this.reportChapterContentClick();
        }

        @Override
        public void onClose() {}
    }

    /**
     * Forwards the clicked ad object unchanged to handleAdvertClick.
     */
    private class AdvertClickListener implements AdvertListener {
        @Override
        public void onShow(Object ad) {}

        @Override
        public void onFailed(String msg) {}

        @Override
        public void onClick(Object ad) {
            BookReadingActivityNew.this.handleAdvertClick(ad);
        }

        @Override
        public void onClose() {}
    }

    /**
     * Holds the adapter only weakly, so a queued message does not keep it alive. Once it is
     * collected, or when the handler is built with null, messages are dropped.
     */
    public static class SearchResultHandler extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter ad) {
            if (ad != null) {
                adapterRef = new WeakReference<GlobalSearchAdapter>(ad);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (adapterRef != null && adapterRef.get() != null) {
                GlobalSearchAdapter ad = adapterRef.get();
                // Only this what value is handled. For it, obj must be a SearchResultItem or the
                // cast throws.
                if (msg.what == 1380095568) {
                    Object tmpObj = msg.obj;
                    SearchModel.SearchResultItem searchResultItem = (SearchModel.SearchResultItem) tmpObj;
                    ad.addItem(searchResultItem, null);
                    ad.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * selected is not set by the constructor and starts at 0. The fixed serialVersionUID lets
     * compatible field changes still read older serialized instances.
     */
    private static class ReadingPosition implements Serializable{

        private static final long serialVersionUID = 1L;
        private int selected = 0;
        private int startChapter, endChapter, startOffset, endOffset, wordCount;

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
         * Returns the chapter fields, despite the page names.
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

    private class BatteryReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only battery-change broadcasts update the view. The level extra is passed through
            // unscaled.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }

        }
    }
}
