package com.pelverix.activity;

import enums.LoadStatus;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.task.DeviceInfoTask;
import com.pelverix.util.SearchModel;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.AdvertListener;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import reader.page.ActivityCallback;
import reader.page.PageBuilder;
import tracking.ActionType;
import tracking.StatRecord;
import app.data.model.UploadManager;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback, NoteHandler, ReaderListener {

    public static final com.core.sdk.core.EventType logger = new com.core.sdk.core.EventType(BookReadingActivityNew.class.getName());

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;

    private final String adKey;

    @InjectView(R.id.act_book_reading_adv_tips)
    TextView advertTipsView;



    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;

    @InjectView(R.id.act_book_reading_gdt_banner_close_iv)
    ImageView bannerCloseImage;


    @InjectView(R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;

    /**
     * Forwards only clicks, to the interstitial click report. Show, close and failure are ignored.
     */
    private class AltBannerListener implements AdvertListener{

        @Override
        public void onAdClose() {

        }

        @Override
        public void onAdFailed(String msg) {

        }

        @Override
        public void onAdClick(Object aprams) {
            reportInterstitialClick(aprams);
        }

        @Override
        public void onAdShow(Object aparams) {

        }
    }
    /**
     * Forwards only clicks, to the interstitial click report.
     */
    private class AdClickForwarder implements AdvertListener{

        @Override
        public void onAdShow(Object aparams) {

        }

        @Override
        public void onAdClose() {

        }

        @Override
        public void onAdFailed(String msg) {

        }

        @Override
        public void onAdClick(Object aprams) {
            reportInterstitialClick(aprams);
        }
    }



    /**
     * Forwards only clicks, to the chapter-content click report.
     */
    private class AdEventReceiver implements com.ads.mediation.AdvertListener {
        @Override
        public void onAdClose() {

        }

        @Override
        public void onAdFailed(String errorMsg) {

        }

        @Override
        public void onAdShow(Object aparams) {

        }

        @Override
        public void onAdClick(Object aprams) {
            reportChapterContentClick();

        }

    }

    /**
     * Forwards only clicks, to the chapter-end click report.
     */
    private class AdEventLoader implements com.ads.mediation.AdvertListener {
        @Override
        public void onAdClose() {

        }

        @Override
        public void onAdFailed(String errorMsg) {

        }

        @Override
        public void onAdShow(Object aparams) {

        }

        @Override
        public void onAdClick(Object aprams) {
            reportChapterEndClick();
        }

    }
    //true,表示当前正在展示广告
    private final AtomicBoolean adShowing;
    AdClickForwarder bannerListener;
    AltBannerListener altBannerListener;
    AdEventReceiver messageCallback;
    AdEventLoader audioListener;

    //gdt广告加载状态,0=未加载成功
    private volatile int gdtAdLoadState;

    @InjectView(R.id.layout_reader_advert_tmp_1_tmp_two)
    View advertTmpView;

    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;

    //广告状态
    private LoadStatus advertLoadStatus;

    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoading;

    private final AtomicInteger pendingAdCount, pendingActionCount;


    /**
     * volatile, because it is read in the stats code and may be written from ad callbacks.
     */
    private volatile com.ads.mediation.AdPlatform bannerType;

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_BATTERY_CHANGED is handled. The level extra is passed to the battery
            // view as is.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getExtras().getInt("level");// 获得当前电量
                batteryView.setPower(level);
            }
        }
    }

    SecondaryTitle advertConfig;

    private void ensureBuyHistory(com.ads.mediation.AdPlatform platform) {
        try{
            // A null or none platform records nothing and opens no page.
            if(platform == null || platform == com.ads.mediation.AdPlatform.none){
                return;
            }
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"顶部Banner~广告已展示");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.view,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","阅读菜单");
            event.addParamForAction("type",getAdvTypeText());
            // advertConfig is optional. When it is null the event has no config, and null is
            // passed on to openPageWithSource.
            if(advertConfig != null){
                event.addParamForAction("config",advertConfig);
            }
            event.addParamForAction("source",GuideActivity.advTypeName(platform));
            UploadManager.addToDB(event);

            String key = "read_menu_window_PV";
            openPageWithSource(platform,key,advertConfig);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private final List<BannerItem2> bookmarks;


    /**
     * Holds the adapter weakly, so pending messages do not keep it alive after its owner is gone.
     */
    public static class SearchResultHandler extends Handler {

        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            super();
            // A null adapter leaves the reference null, and every message is then ignored.
            if (adapter != null) adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (adapterRef == null) return;
            if (adapterRef.get() == null) return;
            GlobalSearchAdapter adapter = adapterRef.get();
            // Only this message code is handled. obj must be a SearchResultItem, or the cast
            // throws.
            if (msg.what == 1380095568) {
                adapter.addItem((SearchModel.SearchResultItem) msg.obj, null);
                adapter.notifyDataSetChanged();
            }

        }
    }

    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;

    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;

    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;
    @InjectView(R.id.layout_reader_bottom_menu_night)
    View nightView;

    private static class ReadingPosition implements Serializable
    {
        /**
         * A fixed serialVersionUID keeps stored instances readable while the field layout stays
         * the same.
         */
        private static final long serialVersionUID = 1L;

        /**
         * selected starts at 0 and is not set by the constructor.
         */
        private int selected = 0;
        private int startChapter;
        private int endChapter;
        private int startOffset;
        private int endOffset;
        private int wordCount;

        public ReadingPosition(int startChapter,
                               int endChapter,
                               int startOffset,
                               int endOffset,
                               int wordCount)
        {
            this.startChapter = startChapter;
            this.endChapter = endChapter;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.wordCount = wordCount;
        }

        public int getSelected()
        {
            return selected;
        }

        public void setSelected(int selected)
        {
            this.selected = selected;
        }

        /**
         * Returns the startChapter value given to the constructor.
         */
        public int getStartPage()
        {
            return startChapter;
        }

        /**
         * Returns the endChapter value given to the constructor.
         */
        public int getEndPage()
        {
            return endChapter;
        }

        public int getStartOffset()
        {
            return startOffset;
        }

        public int getEndOffset()
        {
            return endOffset;
        }

        public int getWordCount()
        {
            return wordCount;
        }
    }


    //百度
    private com.ads.mediation.AdHandle baiduBanner;

    private com.ads.mediation.AdHandle secondaryAdManager;

    com.ads.mediation.AdHandle adBanner;

}
