package com.pelverix.activity;

import common.DensityUtil;
import common.DateUtil2;
import common.GsonUtil;
import common.NetworkUtil;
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.ads.mediation.AdBinder;
import com.ads.mediation.AdFactory;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdInfo;
import com.ads.mediation.AdManager;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.AdvertListener;
import com.ads.mediation.impl.AdErrorFormatter;
import com.ads.mediation.impl.AdListResult;
import com.ads.mediation.impl.BaseAdvert;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.ReaderListener;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.UploadConfig;
import com.pelverix.task.LoadAdvertSelfTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AdvertNavigator;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.SearchModel;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import ads.AdItem;
import ads.AdPlacements;
import ads.AdSlot2;
import reader.page.ActivityCallback;
import state.LoadState;
import tracking.AppPage;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        ActivityCallback, NoteHandler, ReaderListener {
    /**
     * Forwards only clicks, to reportChapterEndClick. Present, failure and close events are
     * ignored.
     */
    private class AdEventLoader implements AdvertListener {
        @Override // com.ads.mediation.AdvertListener
        public void onAdClick(Object ad) {
            BookReadingActivityNew.this.reportChapterEndClick();
        }

        @Override // com.ads.mediation.AdvertListener
        public void onAdPresent(Object arg0) {
        }

        @Override // com.ads.mediation.AdvertListener
        public void onAdFailed(String arg0) {
        }

        @Override // com.ads.mediation.AdvertListener
        public void onAdClose() {
        }
    }

    /**
     * Forwards only clicks, to reportChapterContentClick.
     */
    private class AdEventReceiver implements AdvertListener {
        @Override // com.ads.mediation.AdvertListener
        public void onAdClick(Object ad) {
            BookReadingActivityNew.this.reportChapterContentClick();
        }

        @Override // com.ads.mediation.AdvertListener
        public void onAdPresent(Object arg0) {
        }

        @Override // com.ads.mediation.AdvertListener
        public void onAdFailed(String arg0) {
        }

        @Override // com.ads.mediation.AdvertListener
        public void onAdClose() {
        }
    }

    /**
     * Forwards only clicks, handing the clicked object to onAdvertClick.
     */
    private class AdClickListener implements AdvertListener {
        @Override // com.ads.mediation.AdvertListener
        public void onAdClick(Object ad) {
            BookReadingActivityNew.this.onAdvertClick(ad);
        }

        @Override // com.ads.mediation.AdvertListener
        public void onAdPresent(Object arg0) {
        }

        @Override // com.ads.mediation.AdvertListener
        public void onAdFailed(String arg0) {
        }

        @Override // com.ads.mediation.AdvertListener
        public void onAdClose() {
        }
    }

    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());
    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;
    @InjectView(R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;
    private long reloadIntervalMs;
    private final AtomicBoolean adShowing;
    AdHandle adBanner;
    private AdHandle baiduBanner;
    private int baiduAdLoadState;
    private Bitmap selfBannerBitmap;
    private View bannerView;
    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;
    @InjectView(R.id.layout_reader_bottom_menu_comments)
    View commentsButton;
    /**
     * Set to 0 after a failed load and 1 once an ad is presented. A value of 0 is what makes
     * addTtBannerView and reloadBannerOnLoadFailed reload.
     */
    private volatile int ttAdLoadState;
    private volatile int gdtAdLoadState;
    private volatile AdPlatform bannerType;
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoading;
    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;
    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;
    private final AtomicBoolean hasAdvert;
    private AdHandle secondaryAdManager;
    @InjectView(R.id.act_book_reading_self_banner_iv)
    private ImageView selfBannerImageView;
    private String lastSelfImgUrl;
    @InjectView(R.id.act_read_sel_end_iv)
    ImageView selEndIv;
    private final List<BannerItem2> selfAdverts;
    private final String adKey;
    private final AtomicLong lastReloadTime;
    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;
    private final AtomicBoolean screenOn;

    @InjectView(R.id.layout_reader_bottom_menu_night)
    View nightView;
    private final AtomicLong lastSelfBannerTime;
    @InjectView(R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYuyin;
    @InjectView(R.id.layout_reader_bottom_menu_top_left_layout)
    View topLeftLayout;

    /**
     * Serializable with a fixed serialVersionUID of 1, so changing the fields can break reading
     * instances that were stored earlier.
     */
    private static class ReadingPosition implements Serializable {
        private static final long serialVersionUID = 1;
        private int endChapter;
        private int endOffset;
        private int selected = 0;
        private int startChapter;
        private int startOffset;
        private int wordCount;

        /**
         * The arguments come as both chapters first and then both offsets, which is not the field
         * order. Callers must pass them in this order.
         */
        public ReadingPosition(int startChapter, int endChapter, int startOffset, int endOffset, int wordCount) {
            this.startChapter = startChapter;
            this.endChapter = endChapter;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.wordCount = wordCount;
        }

        public int getSelected() {
            return this.selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        /**
         * Returns startChapter even though the getter is named after pages. getEndPage does the
         * same with endChapter.
         */
        public int getStartPage() {
            return this.startChapter;
        }

        public int getEndPage() {
            return this.endChapter;
        }

        public int getStartOffset() {
            return this.startOffset;
        }

        public int getEndOffset() {
            return this.endOffset;
        }

        public int getWordCount() {
            return this.wordCount;
        }
    }

    /**
     * Keeps only a weak reference, so a pending message does not keep the adapter alive. With a
     * null adapter, or once the adapter is collected, every message is ignored.
     */
    public static class SearchResultHandler extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            if (adapter != null) {
                this.adapterRef = new WeakReference<>(adapter);
            }
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (this.adapterRef != null) {
                GlobalSearchAdapter adapter = this.adapterRef.get();
                // Only messages with this exact what code are handled. Their obj must be a
                // SearchModel.SearchResultItem or the cast throws.
                if (adapter != null && msg.what == 1380095568) {
                    adapter.addItem((SearchModel.SearchResultItem) msg.obj, null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        public void onReceive(Context arg0, Intent intent) {
            // The level extra comes from the sticky battery broadcast and is passed to the battery
            // view unchanged.
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                BookReadingActivityNew.this.batteryView.setPower(intent.getExtras().getInt("level"));
            }
        }
    }

}
