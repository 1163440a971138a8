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

    private void showBannerExposure() {
        if (!hasAdvert.get()) return;
        if (gdtBannerGroup.getVisibility() != View.VISIBLE) {
            return;
        }
        if (bannerType == AdPlatform.none) {
            return;
        }

        // Exposure is not recorded while that call returns true.
        if (reloadBannerOnLoadFailed2()) {
            return;
        }
        Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view()," + "adv_banner_type=" + bannerType.name());
        try {
            Map<String, String> map = new HashMap<String, String>();

            map.put("position", "底部_有效展示");

            // A failing chapter lookup is swallowed so that the exposure is still recorded.
            // chapter_id is left out when it is empty.
            try {
                String chapterId = readerView.getCurPageInfo().getChapterId();
                if (StringUtil.isNotEmpty(chapterId))
                    map.put("chapter_id", chapterId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            StatRecord statRecord = buildEvent(ActionType.view, map, "广告");

            statRecord.addParamForAction("source", GuideActivity.advTypeName(getBannerType()));
            statRecord.addParamForAction("type", getAdvTypeText());
            BannerItem2 tagConfig = null;
            try {
                if (selfBannerLayout != null) {
                    // The layout tag is attached as config only when it holds a BannerItem2. Any
                    // other tag is ignored.
                    if (selfBannerLayout.getTag() instanceof BannerItem2) {
                        tagConfig = (BannerItem2) selfBannerLayout.getTag();
                        statRecord.addParamForAction("config", tagConfig);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            UploadManager.addToDB(statRecord);
            openPageWithSource(getBannerType(), "read_bottom_advertisin_PV", tagConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackBannerClick() {
        try {
            // The literal "null" is recorded when the chapter lookup throws.
            String chapterId = "null";
            try {
                chapterId = readerView.getCurPageInfo().getChapterId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatRecord statRecord = buildEvent(ActionType.click, null, "广告");
            statRecord.addParamForAction("chapter_id",chapterId);
            statRecord.addParamForAction("position", "底部_有效展示");
            statRecord.addParamForAction("source", GuideActivity.advTypeName(getBannerType()));
            statRecord.addParamForAction("type", getAdvTypeText());
            BannerItem2 tagConfig = null;
            try {
                if (selfBannerLayout != null) {
                    if (selfBannerLayout.getTag() instanceof BannerItem2) {
                        tagConfig = (BannerItem2) selfBannerLayout.getTag();
                        statRecord.addParamForAction("config", tagConfig);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            UploadManager.addToDB(statRecord);
            openPageWithSource(getBannerType(), "read_bottom_advertisin_click", tagConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try, so it still fires when building or storing the record fails.
        reportBottomBannerClick();
    }

    private void loadAdvertConfig(int ad_type) {
        // Without the required permissions or with ads switched off globally, nothing changes,
        // including the visibility of any banner already shown.
        if (!EasyPermissions.hasPermissions(this,GuideActivity.REQUIRED_PERMISSIONS)) {
            Logger.e("TAG_FOR_BANNER", "all_load_advert_config(),未获取到权限");
            return;
        }
        if (!FeatureFlags.adv_is_opened()) {
            Logger.e("TAG_FOR_BANNER", "all_load_advert_config(),全局关闭广告");
            return;
        }
        // Only type 1 wires the VIP advert click and starts the SDK banner flow. Other types only
        // update visibility.
        if (ad_type == 1) {
            vipAdvertImage.setOnClickListener(this);
        }
        // hasAdvert caches needShowAdvert. Later guards read this flag, so it must be set before
        // the visibility updates below.
        hasAdvert.set(needShowAdvert());
        if (!hasAdvert.get()) {
            vipAdvertImage.setVisibility(View.GONE);
            gdtBannerGroup.setVisibility(View.GONE);
            closeBanner();
        } else {
            vipAdvertImage.setVisibility(View.GONE);
            if (ad_type == 1) {
                if (!needShowAdvert()) {

                    return;
                }
                showSdkAdvertStep1();
            }
            setBannerVisibility(0);

        }
    }

    private void showSdkAdvertStep1() {
        if (!hasAdvert.get()) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_1(),return");
            return;
        }
        // When ads should not be shown, the banner is refreshed instead of loaded.
        if (!needShowAdvert()) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_1(),showAdv == false");
            refreshBanner();
            return;
        }
        if(!EasyPermissions.hasPermissions(this, GuideActivity.REQUIRED_PERMISSIONS)){
            // The permission request is asynchronous. Step 2 runs only from onGranted, and a
            // denial resets the retry count and shows a toast.
            PermissionManager.getInstance().request(this, GuideActivity.REQUIRED_PERMISSIONS, new PermissionCallback() {
                @Override
                public void onGranted() {
                    showSdkAdvertStep2("onGranted()");
                }

                @Override
                public void onDenied(String reason) {
                    bannerRetryCount = 0;
                    ToastUtil.show(SupperApplication.getInstance(),"请允许授权SD卡读取权限");
                }
            });
        }else{
            // The argument names the caller, matching the one passed from onGranted.
            showSdkAdvertStep2("show_sdk_advert_step_1()");
        }
    }

    private void hideVipAdverts() {
        vipAdvertImage.setVisibility(View.GONE);
        vipAdvertFirstImage.setVisibility(View.GONE);
    }

    private void showOpenVipDialog(final Activity activity) {
        final AlertDialog dialog = AlertDialogFactory.create(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_gdt_advert_open, null);
        // The content view is set only after show(). The AlertDialog installs its own layout when
        // first shown, so an earlier setContentView would be replaced.
        dialog.setView(activity.getLayoutInflater().inflate(R.layout.dialog_gdt_advert_open, null));
        dialog.show();
        dialog.getWindow().setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        setVipTipTexts(view);
        view.findViewById(R.id.dialog_close_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button dismisses first and then records the click. The open button
                // records, dismisses and then opens the VIP page.
                dialog.dismiss();
                String chapterId = "null";
                try {
                    chapterId = readerView.getCurPageInfo().getChapterId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatRecord statRecord = buildEvent(ActionType.click,null,"关闭提示弹窗_button");
                UploadManager.addToDB(statRecord.addParamForAction("chapter_id", chapterId));
            }
        });
        view.findViewById(R.id.dialog_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String chapterId = "null";
                try {
                    chapterId = readerView.getCurPageInfo().getChapterId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatRecord statRecord = buildEvent(ActionType.click,null,"立即开通_button");
                UploadManager.addToDB(statRecord.addParamForAction("chapter_id", chapterId));
                dialog.dismiss();
                openVipPage();
            }
        });
        String chapterId = "null";
        try {
            chapterId = readerView.getCurPageInfo().getChapterId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A view event is recorded each time the dialog is built and shown.
        StatRecord statRecord = buildEvent(ActionType.view,null,"去广告提示弹窗");
        UploadManager.addToDB(statRecord.addParamForAction("chapter_id", chapterId));
    }

    /**
     * visible is 0 to show when ads are enabled, -1 to hide or 1 to show. Any other value leaves
     * the group unchanged, although the close image is still hidden.
     */
    private void setBannerVisibility(int visible) {
        PageInfo pageInfo = this.readerView != null ? this.readerView.getCurPageInfo() : null;
        if (pageInfo != null && pageInfo.hasPageItems()) {
            ArrayList<PageItem> pageItems = pageInfo.getPageItems();
            PageItem lastPageItem = pageItems.get(pageItems.size() - 1);
            // content type 3: the page is an inserted advert
            if (lastPageItem.getContentType() == 3) {
                Logger.e("TAG_FOR_BANNER", "all_set_visible_for_banner_view()," + "隐藏所有Banner广告,当前页为插屏广告");
                gdtBannerGroup.setVisibility(View.GONE);
                return;
            }
        }
        if (!this.hasAdvert.get()) {
            Logger.e("TAG_FOR_BANNER", "all_set_visible_for_banner_view()," + "隐藏所有Banner广告,ab_has_advert=false");
            gdtBannerGroup.setVisibility(View.GONE);
            bannerCloseImage.setVisibility(View.GONE);
        } else if (bannerType == AdPlatform.none) {
            Logger.e("TAG_FOR_BANNER", "all_set_visible_for_banner_view()," + "隐藏所有Banner广告,adv_banner_type=none");
            gdtBannerGroup.setVisibility(View.GONE);
            bannerCloseImage.setVisibility(View.GONE);
        } else {
            if (visible == 0) {
                // Only reached when hasAdvert was true above, so 0 shows the group here.
                if (hasAdvert.get()) {
                    gdtBannerGroup.setVisibility(View.VISIBLE);
                } else {
                    gdtBannerGroup.setVisibility(View.GONE);
                }
            } else if (visible == -1) {
                gdtBannerGroup.setVisibility(View.GONE);

            } else if (visible == 1) {
                gdtBannerGroup.setVisibility(View.VISIBLE);
            }
            bannerCloseImage.setVisibility(View.GONE);
        }
    }

    private void setVipTipTexts(View view) {
        TextView gdtAdvertTipTv1 = (TextView) view.findViewById(R.id.dialog_gdt_advert_tips_1);
        TextView gdtAdvertTipTv2 = (TextView) view.findViewById(R.id.dialog_gdt_advert_tips_2);
        TextView gdtAdvertTipTv3 = (TextView) view.findViewById(R.id.dialog_gdt_advert_tips_3);
         String temp = "开通VIP，享" + "全站无广告" + "纯净阅读";
        SpannableString spannableString1 = new SpannableString(temp);
        // Span bounds come from the lengths of the concatenated pieces, so editing one piece keeps
        // the highlight aligned. "开通VIP，享" is 7 chars and "全站无广告" is 5, which gives [7, 12).
        spannableString1.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E"))
                , "开通VIP，享".length(), "开通VIP，享".length() + "全站无广告".length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        gdtAdvertTipTv1.setText(spannableString1);

        String temp2 = "低至" + "8元/月" + "，全年平均可省" + "1296元";
        SpannableString spannableString2 = new SpannableString(temp2);
        // "低至" is 2 chars and "8元/月" is 4, which gives [2, 6).
        spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E"))
                , "低至".length(), "低至".length() + "8元/月".length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This span is counted from the end. The 18-char string with the 5-char "1296元" gives [13,
        // 18). EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge uncoloured.
        spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E"))
                , temp2.length() - "1296元".length(), temp2.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        gdtAdvertTipTv2.setText(spannableString2);

        String temp3 = "上万本精品图书、网文" + "免费阅读";
        SpannableString spannableString3 = new SpannableString(temp3);
        spannableString3.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E"))
                , "上万本精品图书、网文".length(), "上万本精品图书、网文".length() + "免费阅读".length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        gdtAdvertTipTv3.setText(spannableString3);
    }

    private void addBaiduBanner(AdItem gdt) {
        // The handle is created only once per activity instance. Later calls return here, and
        // refreshes reuse it through refreshBaiduBanner.
        if (baiduBanner != null) {
            Logger.e("TAG_FOR_BANNER", "baidu_bd_add_banner_view(251-before)");
            return;
        }
        boolean showAdv = this.needShowAdvert();
        if (!showAdv) {
            return;
        }
        String appId = gdt.getAppId();
        String adId = gdt.getAdId();
        Logger.e("TAG_FOR_BANNER", "baidu_bd_add_banner_view(251)," + "appId=" + appId + ",adId=" + adId);
        AdFactory adFactory = AdManager.getBaiduFactory();
        if (adFactory != null) {
            baiduBanner = AdBinder.create().bindListener(
                    adFactory.createRewardVideoAd(BookReadingActivityNew.this, appId, adId), new AdvertListener() {
                        @Override
                        public void onShow(Object ad) {

                            Logger.e("TAG_FOR_BANNER", "baidu_onAdShow(253) ");
                            // A shown ad marks the banner loaded and triggers the first render. A
                            // failure resets the same state and hides the group.
                            baiduLoadCount = 1;
                            setBannerVisibility(1);
                            adShowing.set(true);
                            refreshBaiduBanner();
                            GuideActivity.reportBannerStat("底部_有效展示", true, getBannerType(), AppPage.yu_du, MainActivity.buildAdConfig(adId));

                        }

                        @Override
                        public void onFailed(String msg) {
                            Logger.e("TAG_FOR_BANNER", "onAdFailed(255)," + "reson=" + msg);
                            baiduLoadCount = 0;
                            adShowing.set(false);
                            setBannerVisibility(-1);
                            GuideActivity.reportBannerStat("底部_有效展示", false, getBannerType(), AppPage.yu_du, MainActivity.buildAdConfig(adId));
                        }

                        @Override
                        public void onClick(Object ad) {
                            Logger.e("TAG_FOR_BANNER", "baidu_onAdClick(256)");
                            trackBannerClick();
                        }

                        @Override
                        public void onClose() {

                            Logger.e("TAG_FOR_BANNER", "baidu_onAdClose(257)");
                            adShowing.set(false);
                            setBannerVisibility(-1);
                        }
                    });
            Bundle bd = new Bundle();
            bd.putInt("KEY_BANNER_READING_TYPE", 1);

            baiduBanner.restoreState(bd);
        }
    }

    private void refreshBaiduBanner() {
        if (getBannerType() != AdPlatform.bai_du) {
            Logger.e("TAG_FOR_PUB", "---err---bd_change_banner_view(),bt=" + getBannerType());
            return;
        }
        if (!screenOn.get()) {
            Logger.e("TAG_FOR_BANNER", "bd_change_banner_view()," + "IS_SCREEN_ON=false");
            return;
        }
        long current = System.currentTimeMillis();
        long diff = current - lastRefreshTime.get();
        if (diff < adRefreshDelayMs) {
            removeMessage(-408);
            // Waits out the rest of the interval, but never less than 2000 ms. With a 30000 ms
            // delay and 29000 ms elapsed, the 1000 ms remainder is raised to 2000 ms. Removing
            // first keeps a single pending -408 message.
            sendEmptyMessageDelayed(-408, Math.max(adRefreshDelayMs - diff, 2000));
            return;
        }
        // The timestamp is stored before the checks below, so an attempt those checks stop still
        // restarts the throttle window.
        lastRefreshTime.set(current);
        if (getBannerType() != AdPlatform.bai_du) {
            Logger.e("TAG_FOR_BANNER", "---err---bd_change_banner_view(),bt=" + getBannerType());
            return;
        }
        boolean showAdv = this.needShowAdvert();
        if (!showAdv) {
            Logger.e("TAG_FOR_BANNER", "bd_change_banner_view()," + "showAdv == false");
            return;
        }
        Logger.e("TAG_FOR_BANNER", "bd_change_banner_view(211)," + "bt="
                + getBannerType() + "," + "allBannerLayout.visible="
                + (gdtBannerGroup.getVisibility() == View.VISIBLE));

        hideSoftInput(this);
        try {
            if (baiduBanner != null) {
                if (bannerView != null) {
                    // The previous render is removed before the new one is added, so the group
                    // never holds more than one SDK banner view.
                    gdtBannerGroup.removeView(bannerView);
                }
                AdInfo info = baiduBanner.getInfo();
                View view = baiduBanner.render(gdtBannerGroup, info);
                gdtBannerGroup.setPadding(0, 0, 0, 0);
                // Index 0 puts the banner first in the RelativeLayout child order, so later
                // children such as the close image draw over it. The height is fixed at 60dp.
                gdtBannerGroup.addView(view, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 60.0F)));
                bannerView = view;
                baiduBanner.bindClick(view, info);

                onBannerVisible(null);
                removeMessage(-408);
                // Each successful render schedules the next refresh one full interval later,
                // replacing any pending one.
                sendEmptyMessageDelayed(-408, adRefreshDelayMs);
                Logger.e("TAG_FOR_BANNER", "bd_change_banner_view()," + "all_banner_layout.getChildCount()=" + gdtBannerGroup.getChildCount());

            } else {
                Logger.e("TAG_FOR_BANNER", "bd_change_banner_view()," + "ad_banner_for_tt is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("TAG_FOR_BANNER", "bd_change_banner_view()," + "addView 添加失败");
        }
    }

    private void onBannerVisible(Object data) {
        boolean isData = true;
        try {
            // Null or non-AdListResult data counts as valid. Only an AdListResult that reports
            // itself invalid suppresses the exposure record.
            if (data instanceof AdListResult) {
                AdListResult listResult = (AdListResult) data;
                isData = listResult.isValid();
            }
            if (isData) {
                showBannerExposure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
