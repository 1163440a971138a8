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
     * Type 2 selects the video interstitial label. Any other value gives the plain one.
     */
    public static final String adPositionLabel(int type){
        return type == 2 ? "内容_插屏_视频" : "内容_插屏";
    }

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

    private final AtomicBoolean hasAdvert;
    //true,表示当前正在展示广告
    private final AtomicBoolean adShowing;
    AdClickForwarder bannerListener;
    AltBannerListener altBannerListener;
    AdEventReceiver messageCallback;
    AdEventLoader audioListener;

    private volatile int timerMinutes;

    //gdt广告加载状态,0=未加载成功
    private volatile int gdtAdLoadState;

    private int baiduLoadCount;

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

    /**
     * lodaStatus must be non-null, because name() is called on it for the log line.
     */
    private void setLoadStatus2(LoadStatus lodaStatus, String from) {
        com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "setLoadStatus(),st=" + lodaStatus.name() + ",from=" + from);
        advertLoadStatus = lodaStatus;
    }

    private LoadStatus getAdvertLoadStatus() {
        return advertLoadStatus;
    }

    /**
     * Decides whether this page wants a banner. If it does and the device is online with nothing
     * loaded or loading, it starts the SDK load. Otherwise it refreshes the current banner.
     */
    private void showOrHideAdvert2() {

        boolean needAdv = needShowAdvert();
        com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "showOrHideAdvert(),needShowAdvert=" + needAdv);
        // hasAdvert is set before the early returns below. uploadBannerViewStats therefore sees
        // the current decision even when no load is started.
        hasAdvert.set(needAdv);

        // The tip text is refreshed on every call, whether or not an ad is needed.
        if (advertTipsView != null) {
            advertTipsView.setText(DeviceInfoTask.getAdvertTipText());
        }

        if (needAdv) {
            if (!NetworkUtil.isAvailable(this)) {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "showOrHideAdvert(),当前没有网络，return");
                return;
            }
            // A load is started only when the status is neither SUC nor LOADING, so repeated calls
            // do not stack requests. Any other status, including none set yet, falls through to a
            // new load.
            if (getAdvertLoadStatus() == LoadStatus.SUC) {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "showOrHideAdvert(),广告已经加载成功，return");
                return;
            }
            if (getAdvertLoadStatus() == LoadStatus.LOADING) {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "showOrHideAdvert(),广告加载中~ ，return");
                return;
            }
            showSdkAdvertStep1();
            loadAdvertContent2();
        } else {
            refreshBanner();
        }
    }

    private void showSdkAdvertStep3(String from) {
            com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_3("+from+")~start");

            boolean show_sdk_banner = false;

            if(shouldShowAd(bookmarks)){
                show_sdk_banner = showSdkBannerAdvert();
            }

            // The self banner is the fallback only when the SDK banner was not shown and at least
            // one BannerItem2 is available. With an empty list the banner type is left unchanged.
            if (!show_sdk_banner && bookmarks.size() > 0) {
                bannerType = AdPlatform.self;
                changeSelfBannerView();
            }

            com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_3("+from+")~end,banner广告类型="+ GuideActivity.advTypeName(getBannerType())+",self.banner.size()="+bookmarks.size()+",show_sdk_banner="+show_sdk_banner);
    }

    private boolean needShowAdvert() {
        if (getCurrentBook() == null) return false;
        if (readerView == null) return false;
        if (readerView.getHelper() == null) return false;
        PageBuilder pageBuilder = readerView.getHelper();
        int offset = pageBuilder.getPageOffset(getCurrentBook(), pageBuilder.getChapter(getCurrentPageIndex()));
        // An ad is wanted only when the page offset is exactly -1024 or positive. Zero and every
        // other negative value mean no ad.
        return (offset == -1024) || (offset > 0);
    }

    private final AtomicInteger pendingAdCount, pendingActionCount;

    private void reportInterstitialView(PageInfo curPageInfo) {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"插屏~广告已展示");
            }
            // The literal string "null" is recorded when the chapter lookup throws.
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch (Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.view,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            // Position 2 (video label) is used only when the page is an advert page and a video
            // advert. Every other case reports the plain interstitial label.
            event.addParamForAction("position",adPositionLabel(curPageInfo.isAdvertPage() && curPageInfo.isVideoAdvert() ? 2 : 1));
            event.addParamForAction("type",getAdvTypeText());

            AdHandle adManager = null;
            Object extra = curPageInfo.getAdvertConfig();

            if(curPageInfo.isVideoAdvert()){
                adManager = MainActivity.getInterstitialVideoAdHandle();
                if(adManager != null){
                    // The listener is attached only while its field is null. The first non-null
                    // handle seen keeps it, and a later different handle is not given one.
                    if(altBannerListener == null){
                        altBannerListener = new AltBannerListener();
                        adManager.setListener(altBannerListener);
                    }
                }
            }else{
                adManager = MainActivity.getInterstitialAdHandle();
                if(adManager != null){
                    if(bannerListener == null) {
                        bannerListener = new AdClickForwarder();
                        adManager.setListener(bannerListener);
                    }
                }
            }
            if(adManager != null) {
                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));

                // Config is attached only for the self platform.
                if(extra != null && adPlatform == AdPlatform.self){
                    event.addParamForAction("config",extra);
                }
                String key = "read_between_banner_PV";
                openPageWithSource(adManager.getPlatform(),key,extra);
            }
            // The view event is stored even when no interstitial handle exists, just without
            // source.
            UploadManager.addToDB(event);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void reportInterstitialClick(Object extra) {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"插屏~广告已点击");
            }
            PageInfo pageInfo = null;
            String chapterID = "null";
            try{
                pageInfo = readerView.getCurPageInfo();
                chapterID = pageInfo.getChapterId();
            }catch (Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.click,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            // pageInfo may still be null if the lookup above threw. In that case the plain
            // interstitial label is used.
            event.addParamForAction("position",adPositionLabel(pageInfo != null && pageInfo.isAdvertPage() && pageInfo.isVideoAdvert() ? 2 : 1));
            event.addParamForAction("type",getAdvTypeText());

            event.addParamForAction("click_mode",readerView != null && readerView.isFromSliding() ? "滑动" : "点击");

            AdHandle adManager = null;

            // The source is always taken from the non-video interstitial handle.
            adManager =MainActivity.getInterstitialAdHandle();
            if(adManager != null) {

                if(extra != null && adManager.getPlatform() == AdPlatform.self){
                    event.addParamForAction("config",extra);
                }

                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));

                String key = "read_between_banner_click";
                openPageWithSource(adManager.getPlatform(),key,extra);

            }
            UploadManager.addToDB(event);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void reportChapterEndView() {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"末尾~广告已展示");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch (Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.view,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","章节末尾");
            event.addParamForAction("type",getAdvTypeText());

            AdHandle adManager = MainActivity.getChapterEndAdHandle();
            // Unlike the interstitial reports, the event is stored only when a chapter-end handle
            // exists. With no handle, nothing is recorded.
            if(adManager != null) {
                if(audioListener == null){
                    audioListener = new AdEventLoader();
                    adManager.setListener(audioListener);
                }

                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));
                UploadManager.addToDB(event);

                String key = "read_chapter_betweenflash_PV";
                openPageWithSource(adManager.getPlatform(),key,null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void reportChapterEndClick() {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"末尾~广告已点击");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.click,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","章节末尾");
            event.addParamForAction("type",getAdvTypeText());

            AdHandle adManager = MainActivity.getChapterEndAdHandle();
            if(adManager != null) {
                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));
                UploadManager.addToDB(event);

                String key = "read_chapter_betweenflash_click";
                openPageWithSource(adManager.getPlatform(),key,null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private void reportChapterContentView() {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"中间~广告已展示");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.view,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","章节内容");
            event.addParamForAction("type",getAdvTypeText());

            AdHandle adManager = MainActivity.getChapterContentAdHandle();
            // A chapter-content view is stored only when the handle exists. No page is opened for
            // this position.
            if(adManager != null) {
                if(messageCallback == null){
                    messageCallback = new AdEventReceiver();
                    adManager.setListener(messageCallback);
                }

                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));
                UploadManager.addToDB(event);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void reportChapterContentClick() {
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"中间~广告已点击");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.click,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","章节内容");
            event.addParamForAction("type",getAdvTypeText());

            AdHandle adManager = MainActivity.getChapterContentAdHandle();
            // Nothing is recorded when there is no chapter-content handle.
            if(adManager != null) {
                AdPlatform adPlatform = adManager.getPlatform();
                event.addParamForAction("source", GuideActivity.advTypeName(adPlatform));
                UploadManager.addToDB(event);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * banner广告view事件
     * @param isNow 非0时立即上报
     */
    private void uploadBannerViewStats(int isNow) {
        if (!hasAdvert.get()) {
            com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),ab_has_advert=false");
            return;
        }
        // Counting happens only while the bottom banner group is visible.
        if (gdtBannerGroup.getVisibility() != View.VISIBLE) {
            com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),all_banner_layout.getVisibility()=GONE");
            return;
        }
        if (bannerType == null || bannerType == AdPlatform.none) {
            com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),adv_banner_type=NONE");
            return;
        }

        // Each SDK banner type also needs its own non-zero load marker and a non-null handle
        // before anything is counted.
        if (bannerType == AdPlatform.gdt)
        {
            if (gdtAdLoadState == 0 || adBanner == null)
            {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),gdt load failed");
                return;
            }
        }
        if (bannerType == AdPlatform.tt)
        {
            if (timerMinutes == 0 || secondaryAdManager == null)
            {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),tt load failed");
                return;
            }
        }
        if (bannerType == AdPlatform.bai_du)
        {
            if (baiduLoadCount == 0 || baiduBanner == null)
            {
                com.core.sdk.core.Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view_old(),bd load failed");
                return;
            }
        }

        // Views are batched. The first counter grows only while adShowing is true; the second
        // grows on every call that passes the guards above. With isNow == 0 nothing is sent until
        // the first counter reaches 10. For example, ten calls while an ad shows send
        // show_count=10, turn_count=10. While no ad shows, the first counter stays 0, so only a
        // call with isNow != 0 flushes.
        try {
            if (adShowing.get()) {
                pendingAdCount.incrementAndGet();
            }
            pendingActionCount.incrementAndGet();

            // The counters are read after incrementing, so the call that reaches 10 is counted in
            // the batch it sends.
            int viewStats = pendingAdCount.get();
            int clickStats = pendingActionCount.get();

            if(isNow == 0 && viewStats < 10){
                return;
            }

            // Both counters are cleared before the event is built, so a failure further down drops
            // the batched counts rather than retrying them.
            pendingAdCount.set(0);
            pendingActionCount.set(0);

            Map<String, Object> extras = new HashMap<>();
            extras.put("show_count", viewStats);
            extras.put("turn_count", clickStats);
            extras.put("position", "底部");

            try{
                String chapterID  = readerView.getCurPageInfo().getChapterId();
                if(StringUtil.isNotEmpty(chapterID)){
                    extras.put("chapter_id", chapterID);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            StatRecord event = buildEvent(ActionType.view,extras,"广告");
            AdPlatform advertType = getBannerType();
            event.addParamForPage("source", GuideActivity.advTypeName(advertType));

            //原生广告添加对应的配置信息。
            try{
                // Config is added only when the self banner layout is tagged with a BannerItem2.
                // Any other tag, or no tag, adds nothing.
                if(selfBannerLayout != null && selfBannerLayout.getTag() instanceof BannerItem2){
                    event.addParamForAction("config",(BannerItem2)selfBannerLayout.getTag());
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            UploadManager.addToDB(event);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void reportBottomBannerClick()
    {
        try{
            String chapterId  = "null";
            try{
                chapterId = readerView.getCurPageInfo().getChapterId();
            }catch (Exception e){
                e.printStackTrace();
            }
            StatRecord event = buildEvent(ActionType.click,null,"广告");
            event.addParamForAction("chapter_id",chapterId);
            event.addParamForAction("position","底部");

            AdPlatform advertType = getBannerType();
            // Source goes in as a page parameter here, matching uploadBannerViewStats. The
            // interstitial and chapter reports add it as an action parameter.
            event.addParamForPage("source",GuideActivity.advTypeName(advertType));
            //原生广告添加对应的配置信息。
            try{
                if(selfBannerLayout != null && selfBannerLayout.getTag() instanceof BannerItem2){
                    event.addParamForAction("config",(BannerItem2)selfBannerLayout.getTag());
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            UploadManager.addToDB(event);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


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

    private void setAdvertViewVisible(boolean isVisible) {
        if (advertTmpView != null) {
            // GONE rather than INVISIBLE, so the hidden view takes no layout space.
            advertTmpView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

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

    /**
     * There is no platform guard here, unlike ensureBuyHistory. A null platform is passed straight
     * to advTypeName.
     */
    private void reportMenuBannerClick(com.ads.mediation.AdPlatform platform){
        try{
            if(AppConfig.isDebugModel()){
                ToastUtil.show(this,"顶部Banner~广告已点击");
            }
            String chapterID = "null";
            try{
                chapterID = readerView.getCurPageInfo().getChapterId();
            }catch(Exception e){
                e.printStackTrace();
            }

            StatRecord event = buildEvent(ActionType.click,null,"广告");
            event.addParamForAction("chapter_id",chapterID);
            event.addParamForAction("position","阅读菜单");
            event.addParamForAction("type",getAdvTypeText());
            if(advertConfig != null) {
                event.addParamForAction("config",advertConfig);
            }
            event.addParamForAction("source",GuideActivity.advTypeName(platform));
            UploadManager.addToDB(event);

            String key = "read_menu_window_click";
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
