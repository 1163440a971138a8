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
    /**
     * 0 means not loaded, 1 means a LoadAdvertSelfTask is running, 2 means the load has finished,
     * whether or not it succeeded.
     */
    private int selfAdvertLoadState;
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

    /**
     * One secondary ad manager is kept for the whole activity. Later calls only reload it, and
     * only after a failed load. A new manager is built only when none exists and needShowAdvert()
     * allows it.
     */
    private void addTtBannerView(AdItem ad) {
        if (this.secondaryAdManager != null) {
            if (this.ttAdLoadState == 0) {
                this.secondaryAdManager.reload();
            }
            Logger.e("TAG_FOR_BANNER", "tt_add_banner_view(251-before),tt_adv_load_suc=" + this.ttAdLoadState);
        } else if (needShowAdvert()) {
            String appId = ad.getAppId();
            String adId = ad.getAdId();
            Logger.e("TAG_FOR_BANNER", "tt_add_banner_view(251),appId=" + appId + ",adId=" + adId);
            AdFactory secondaryAdFactory = AdManager.getSecondaryFactory();
            if (secondaryAdFactory == null) {
                Logger.e("TAG_FOR_BANNER", "tt_add_banner_view(252),factory is null");
                return;
            }
            List<String> adIds = ad.getAdIdLst();
            // A non-empty id list takes precedence over the single adId and is joined into one
            // request id.
            String requestAdId = adIds != null && adIds.size() > 0 ? BaseAdvert.joinHashList(adIds) : adId;
            setBannerLoadState(LoadState.LOADING, "tt_add_banner_view()");
            AdvertListener myCallback = new AdvertListener() {

                @Override // com.ads.mediation.AdvertListener
                public void onAdClick(Object ad) {
                    Logger.e("TAG_FOR_BANNER", "tt_add_banner_view().onAdClick(256)");
                    BookReadingActivityNew.this.trackBannerClick();
                }

                @Override // com.ads.mediation.AdvertListener
                public void onAdPresent(Object ad) {
                    // The state is set before changeTtBannerView runs, so a failure that arrives
                    // later can reset it to 0.
                    BookReadingActivityNew.this.ttAdLoadState = 1;
                    Logger.e("TAG_FOR_BANNER", "tt_add_banner_view().onAdShow(253) ");
                    BookReadingActivityNew.this.setBannerVisibility(1);
                    BookReadingActivityNew.this.changeTtBannerView("onAdPresent()");
                    BookReadingActivityNew.this.adShowing.set(true);
                    BookReadingActivityNew.this.setBannerLoadState(LoadState.SUC, "onAdPresent(tt)");
                    if (ad instanceof AdListResult) {
                        AdListResult adListResult = (AdListResult) ad;
                        if (!adListResult.isValid()) {
                            Map<String, String> mapObj = MainActivity.buildAdvertParams(adId);
                            mapObj.put("advert_id", idLabelOf(adListResult.getAdId()));
                            GuideActivity.trackAdvertEvent("底部_有效展示", true, BookReadingActivityNew.this.getBannerType(), AppPage.yu_du, mapObj);
                        }
                    }
                }

                @Override // com.ads.mediation.AdvertListener
                public void onAdClose() {
                    Logger.e("TAG_FOR_BANNER", "tt_add_banner_view().onAdClose(257)");
                    BookReadingActivityNew.this.adShowing.set(false);
                    BookReadingActivityNew.this.setBannerVisibility(-1);
                }

                @Override // com.ads.mediation.AdvertListener
                public void onAdFailed(String reson) {
                    // Resetting to 0 lets the next addTtBannerView or reloadBannerOnLoadFailed
                    // reload this manager.
                    BookReadingActivityNew.this.ttAdLoadState = 0;
                    BookReadingActivityNew.this.setBannerLoadState(LoadState.FAIL, "onAdFailed(tt)");
                    Logger.e("TAG_FOR_BANNER", "tt_add_banner_view().onAdFailed(255),reson=" + reson);
                    BookReadingActivityNew.this.adShowing.set(false);
                    BookReadingActivityNew.this.setBannerVisibility(-1);
                    Map<String, String> mapObj = MainActivity.buildAdvertParams(adId);
                    mapObj.put("advert_id", idLabelFromJson(reson));
                    GuideActivity.trackAdvertEvent("底部_有效展示", false, BookReadingActivityNew.this.getBannerType(), AppPage.yu_du, mapObj);
                }

                // Compares the id with the first entry of the manager's comma-separated id list.
                // Any exception, such as a null id or missing meta, leaves the first label in
                // place.
                private String idLabelOf(String idd) {
                    String idType = "主ID";
                    try {
                        if (!idd.equalsIgnoreCase(BookReadingActivityNew.this.secondaryAdManager.getMeta().getAdIds().split(",")[0])) {
                            idType = "次ID";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return idType;
                }

                // The failure reason is parsed as AdErrorFormatter JSON. If it cannot be parsed,
                // or the id is null, the first label is returned.
                private String idLabelFromJson(String json) {
                    String idType = "主ID";
                    try {
                        String errorIdd = GsonUtil.getGson().fromJson(json, AdErrorFormatter.class).getAdId();
                        if (!errorIdd.equalsIgnoreCase(BookReadingActivityNew.this.secondaryAdManager.getMeta().getAdIds().split(",")[0])) {
                            idType = "次ID";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return idType;
                }
            };
            this.secondaryAdManager = AdBinder.create().bindListener(secondaryAdFactory.createNativeExpressAd(this, appId, requestAdId), myCallback);

            // The bundle always carries the reading type. The refresh interval is added only when
            // the upload config can be read, and a failure to read it is swallowed.
            Bundle state = new Bundle();
            state.putInt("KEY_BANNER_READING_TYPE", 1);
            try {
                UploadConfig uploadConfig = AccountUtils.getUploadConfig();
                if (uploadConfig != null) {
                    state.putInt("KEY_BANNER_REFRESH_INTERVAL_TIME", uploadConfig.getA29());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.secondaryAdManager.restoreState(state);
        }
    }

    private void changeTtBannerView(String from) {
        Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(1),from=" + from);
        // Nothing is rendered or rescheduled while the screen is off.
        if (!this.screenOn.get()) {
            Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(2),IS_SCREEN_ON=false");
            return;
        }
        long nowTime = System.currentTimeMillis();
        long diff = nowTime - this.lastReloadTime.get();
        // Throttles re-rendering to one per reloadIntervalMs, with a retry no sooner than 2000 ms.
        // For example, an interval of 30000 and a diff of 29500 retries after 2000 ms, not 500.
        if (diff < this.reloadIntervalMs) {
            Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(3),diff < TIME_FOR_TT_RELOAD");
            removeMessage(-1409);
            sendEmptyMessageDelayed(-1409, Math.max(this.reloadIntervalMs - diff, 2000));
            return;
        }
        // The timestamp is taken before the platform checks, so a call that is skipped for the
        // wrong banner type still uses up the interval.
        this.lastReloadTime.set(nowTime);
        if (getBannerType() != AdPlatform.tt) {
            Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(4),bt=" + getBannerType());
        } else if (!needShowAdvert()) {
            Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(5),showAdv == false");
        } else {
            Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(6),bt=" + getBannerType() + ",allBannerLayout.visible=" + (this.gdtBannerGroup.getVisibility() == 0));
            hideSoftInput(this);
            try {
                if (this.secondaryAdManager != null) {
                    // The previous view is removed first so the group never holds two banners.
                    if (this.bannerView != null) {
                        this.gdtBannerGroup.removeView(this.bannerView);
                    }
                    AdInfo adInfo = this.secondaryAdManager.getInfo();
                    View v = this.secondaryAdManager.render(this.gdtBannerGroup, adInfo);
                    this.gdtBannerGroup.setPadding(0, 0, 0, 0);
                    // Inserted at index 0 with MATCH_PARENT width (-1) and a height of 60 dp.
                    this.gdtBannerGroup.addView(v, 0, new RelativeLayout.LayoutParams(-1, DensityUtil.dip2px(this, 60.0f)));
                    this.bannerView = v;
                    this.secondaryAdManager.bindClick(v, adInfo);
                    onBannerVisible(null);
                    // Any pending -1409 message is dropped first, so at most one re-render is
                    // queued.
                    removeMessage(-1409);
                    sendEmptyMessageDelayed(-1409, this.reloadIntervalMs);
                    Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(7),all_banner_layout.getChildCount()=" + this.gdtBannerGroup.getChildCount());
                    return;
                }
                Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(8),ad_banner_for_tt is null");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("TAG_FOR_BANNER", "tt_change_banner_view(9),addView 添加失败");
            }
        }
    }

    /**
     * Keeps items whose fire and expire times bracket now, both ends inclusive. It stores a
     * running weight total on each kept item, which pickWeightedAd later recomputes. An empty
     * input gives an empty list.
     */
    public static List<BannerItem2> filterActiveAds(List<BannerItem2> ads) {
        List<BannerItem2> adsList = new ArrayList<>();
        int tmpTotal = 0;
        for (BannerItem2 item : ads) {
            long a_start = DateUtil2.getMillonsByDateStr(item.getFire(), "yyyy-MM-dd HH:mm:ss");
            long a_end = DateUtil2.getMillonsByDateStr(item.getExpire(), "yyyy-MM-dd HH:mm:ss");
            long nowTime = System.currentTimeMillis();

            if (nowTime >= a_start && nowTime <= a_end) {
                tmpTotal += item.getWeight();
                item.setTmpTotal(tmpTotal);
                adsList.add(item);
            }
        }
        return adsList;
    }

    /**
     * Weighted random pick over cumulative weights. For weights 20, 30 and 50 the cumulative
     * totals are 20, 50 and 100; num is drawn from 1 to 100, and num = 35 selects the second item.
     * The weight total must be positive, or nextInt throws. It overwrites tmpTotal on every item
     * of the list passed in.
     */
    public static BannerItem2 pickWeightedAd(List<BannerItem2> ads) {
        int len = ads.size();
        if (len == 0) {
            return null;
        }
        int tmpTotal = 0;
        for (BannerItem2 item : ads) {
            tmpTotal += item.getWeight();
            item.setTmpTotal(tmpTotal);
        }

        Random random = new Random();
        int mod = tmpTotal;
        int num = random.nextInt(mod) + 1;
        BannerItem2 oa = null;

        for (int i = 0; i < len; i++) {
            BannerItem2 candidate = ads.get(i);
            int tmpTotal2 = candidate.getTmpTotal();
            if (tmpTotal2 >= num) {
                oa = candidate;
                break;
            }
        }
        if (oa != null) {
            // The chosen item records the overall weight total, which shouldShowAd reads back.
            oa.setTmpAllTotal(mod);
        }

        return oa;
    }

    /**
     * A null or empty list always returns true. Any exception, such as a zero weight total, is
     * swallowed and also gives true.
     */
    public static boolean shouldShowAd(List<BannerItem2> ads) {
        boolean show = true;
        if (ads == null || ads.size() <= 0) {
            return true;
        }

        try {
            BannerItem2 m = pickWeightedAd(ads);
            if (m != null) {
                int allTotal = m.getTmpAllTotal();
                // The chance of showing falls as the total weight rises. For a total of 70, si is
                // 30. At 100 or more, si is 0, and the ad is hidden whenever randomInt returns a
                // positive value.
                int si = Math.max(0, (100 - allTotal));
                if (si < GuideActivity.randomInt(100)) {
                    show = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return show;
    }

    private void showSdkAdvertStep2(final String caller) {
        // A load is already running, so no second task is started.
        if (this.selfAdvertLoadState == 1) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_2(),001");
        } else if (!NetworkUtil.isAvailable(this)) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_2(),当前没有网络，return");
        } else if (selfAdvertLoadState == 2) {
            showSdkAdvertStep3(caller + "_AAA");
        } else {
            selfBannerLayout.setOnClickListener(this);
            selfAdvertLoadState = 1;
            new LoadAdvertSelfTask(this) {

                @Override
                protected void onSuccess(Void t) throws Exception {
                    super.onSuccess(t);
                    // The list is replaced only on success. After a failure, whatever was loaded
                    // before is kept.
                    selfAdverts.clear();
                    selfAdverts.addAll(BookReadingActivityNew.filterActiveAds(getAdvertList()));
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    // State 2 is set even after a failure, so the self adverts are not requested
                    // again and later calls go straight to step 3.
                    selfAdvertLoadState = 2;
                    showSdkAdvertStep3(caller + "_BBB");
                }
            }.execute();
        }
    }

    /**
     * Reloads only the platform that is currently selected, and only if its last load failed,
     * checking gdt first, then tt, then bai_du. Returns true when a reload was issued.
     */
    private boolean reloadBannerOnLoadFailed() {
        AdPlatform banner_type = getBannerType();
        if (this.adBanner != null && banner_type == AdPlatform.gdt && this.gdtAdLoadState == 0) {
            this.adBanner.reload();
            Logger.e("TAG_FOR_BANNER", "reloadBannerOnLoadFailed(1),banner_type=" + banner_type.name());
            return true;
        } else if (this.secondaryAdManager == null || banner_type != AdPlatform.tt || this.ttAdLoadState != 0) {
            if (this.baiduBanner == null || banner_type != AdPlatform.bai_du || this.baiduAdLoadState != 0) {
                return false;
            }
            this.baiduBanner.reload();
            Logger.e("TAG_FOR_BANNER", "reloadBannerOnLoadFailed(3),banner_type=" + banner_type.name());
            return true;
        } else {
            this.secondaryAdManager.reload();
            Logger.e("TAG_FOR_BANNER", "reloadBannerOnLoadFailed(2),banner_type=" + banner_type.name());
            return true;
        }
    }

    private boolean showSdkBannerAdvert() {
        if (!this.hasAdvert.get()) {
            Logger.e("TAG_FOR_BANNER", "ab_has_advert.get()=false,will return");
            return false;
        }
        AdPlacements apr = AccountUtils.getAdPlacements();
        if (apr == null) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_banner_advert(),apr is null");
            return false;
        }
        AdSlot ap_banner = apr.getBanner();
        if (ap_banner == null) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_banner_advert(),ap_banner is null");
            return false;
        }
        AdSlot.AdSelection adSelection = ap_banner.calc();
        AdPlatform adv_banner_type = adSelection.getAdv_type();
        AdItem ad = adSelection.getAdvPos();
        // bannerType is recorded even when the method then returns false for an unhandled
        // platform, including self.
        this.bannerType = adv_banner_type;
        Logger.e("TAG_FOR_BANNER", "show_sdk_banner_advert(201),adv_banner_type.name()=" + this.bannerType.name());
        if (adv_banner_type == AdPlatform.gdt) {
            addGdtBanner(ad);
        } else if (adv_banner_type == AdPlatform.bai_du) {
            addBaiduBanner(ad);
        } else if (adv_banner_type == AdPlatform.tt) {
            addTtBannerView(ad);
        } else {
            return false;
        }
        return true;
    }

    private AdPlatform getBannerType() {
        return this.bannerType;
    }

    private void changeSelfBannerView() {
        if (getBannerType() != AdPlatform.self) {
            Logger.e("TAG_FOR_BANNER", "---err---self_change_banner_view(),bt=" + getBannerType());
            return;
        }

        // Picks a new item on every call. If there are no self adverts, nothing is shown and no
        // further change is scheduled.
        final BannerItem2 item = pickWeightedAd(this.selfAdverts);
        if (item != null) {
            setBannerLoadState(LoadState.LOADING, "self_change_banner_view()");

            Logger.e("TAG_FOR_BANNER", "self_change_banner_view(),oa.img=" + item.getImg());

            this.selfBannerLayout.setTag(item);
            this.selfBannerLayout.setVisibility(View.VISIBLE);

            // Replaced on every change so that a click opens the landing page of the item
            // currently chosen.
            this.selfBannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        trackBannerClick();
                        AdvertNavigator.open(BookReadingActivityNew.this, item.getLand());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            long nowTime = System.currentTimeMillis();

            // Drops any pending -1205 message so that only one change is queued.
            removeMessage(-1205);

            // A new image is loaded only when the URL differs from the one last shown and at least
            // 30 s have passed since the last change.
            if ((lastSelfImgUrl == null) || (!lastSelfImgUrl.equalsIgnoreCase(item.getImg()))) {
                long minInterval = 30000;
                if ((nowTime - this.lastSelfBannerTime.get()) >= minInterval) {
                    ImageLoaderUtil.displayImage(item.getImg(), selfBannerImageView,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String arg0,
                                                             View arg1) {

                                }

                                @Override
                                public void onLoadingFailed(String imgUrl,
                                                            View arg1, FailReason arg2) {
                                    Logger.e("TAG_FOR_BANNER", "self_change_banner_view(),onLoadingFailed(),imgUrl=" + imgUrl);
                                    setBannerLoadState(LoadState.FAIL, "self_change_banner_view()");
                                    adShowing.set(false);
                                    setBannerVisibility(-1);
                                }

                                @Override
                                public void onLoadingComplete(String imgUrl,
                                                              View arg1, Bitmap loadedImage) {
                                    setBannerLoadState(LoadState.SUC, "self_change_banner_view()");
                                    if (loadedImage == null) {
                                        Logger.e("TAG_FOR_BANNER", "self_change_banner_view(),onLoadingComplete(),loadedImage is null");
                                    } else {
                                        // The stored URL has its query removed when it carries an
                                        // id parameter.
                                        if (imgUrl.contains("?id=")) {
                                            imgUrl = imgUrl.substring(0, imgUrl.indexOf("?"));
                                        }
                                        Logger.e("TAG_FOR_BANNER", "self_change_banner_view(),onLoadingComplete(),imgUrl=" + imgUrl);
                                        adShowing.set(true);
                                        selfBannerLayout.setVisibility(View.VISIBLE);
                                        setBannerVisibility(1);
                                        selfBannerImageView.setImageBitmap(loadedImage);
                                        lastSelfImgUrl = imgUrl;
                                        onBannerVisible(null);
                                        // Recycles the previous bitmap only when it is a different
                                        // object, so the bitmap being shown is never recycled.
                                        if ((selfBannerBitmap != null) && (selfBannerBitmap != loadedImage)) {
                                            selfBannerBitmap.recycle();
                                            selfBannerBitmap = null;
                                        }
                                        selfBannerBitmap = loadedImage;
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String arg0,
                                                               View arg1) {
                                    setBannerLoadState(LoadState.IDLE, "self_change_banner_view()");
                                    adShowing.set(false);
                                    setBannerVisibility(-1);
                                }
                            });

                    sendEmptyMessageDelayed(-1205, minInterval);
                } else {
                    sendEmptyMessageDelayed(-1205, Math.max(3000, minInterval - this.lastSelfBannerTime.get()));
                }
                this.lastSelfBannerTime.set(nowTime);
            } else {
                // Same image as the one on screen: only reschedule the next change
                sendEmptyMessageDelayed(-1205, 30000L);
                this.lastSelfBannerTime.set(nowTime);
            }
        }
    }

    /**
     * Only closes the banner; nothing is reloaded here.
     */
    private void refreshBanner() {
        closeBanner();
    }

}
