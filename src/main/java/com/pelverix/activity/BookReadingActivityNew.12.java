package com.pelverix.activity;

import ads.AdItem;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import bookinfo.Discount;
import bookinfo.ReaderInfo;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.LimitFreeTask;
import com.pelverix.task.RecDialogTask;
import com.pelverix.task.ShareUrlTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SearchModel;
import com.ads.mediation.AdBinder;
import com.ads.mediation.AdFactory;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdInfo;
import com.ads.mediation.AdManager;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.AdvertListener;
import common.DensityUtil;
import common.StringUtil;
import enums.BookStatus;
import enums.LoadStatus;
import enums.PayPosition;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import reader.page.ActivityCallback;
import tracking.ActionType;
import tracking.AppPage;
import app.data.model.UploadManager;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback, NoteHandler, ReaderListener {

    public static final EventType logger = new EventType(BookReadingActivityNew.class.getName());

    // 屏幕常亮标记
    private final AtomicBoolean screenOn;

    // 已上报的曝光事件
    private final Map<String, String> extraParams;

    /**
     * This is true after a banner loads and false after it closes or fails.
     */
    private final AtomicBoolean adShowing;

    /**
     * Holds the last discount received with reader info, which restoreDiscountState reuses.
     */
    private final AtomicReference<Discount> discountHolder;

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_grobal_progress_tv)
    TextView globalProgressText;

    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton;

    @InjectView(R.id.layout_reader_bottom_menu_night_iv)
    ImageView nightIcon;

    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    @InjectView(R.id.act_book_reading_rd_close)
    View closeButton;

    private String bookDetailText;

    AdHandle adBanner;

    private View bannerView;

    // 60分钟
    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;

    @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
    RadioGroup shareRadioGroup;

    @InjectView(value = R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoading;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar styleDaySeekBar;

    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;

    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;

    @InjectView(R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYuyin;

    @InjectView(R.id.layout_reader_bottom_menu_comments)
    View commentsButton;

    /**
     * Only clicks are forwarded, to the interstitial click report. Other callbacks do nothing.
     */
    private class AltBannerListener implements AdvertListener {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded(Object o) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClicked(Object o) {
            reportInterstitialClick(o);
        }
    }

    @Override
    public void updateBuyInfo(Book book) {
        speakBuyTips("updateBuyInfo()");
        // The book is applied before the superclass handles the buy info.
        applyBook(book);
        super.updateBuyInfo(book);
    }

    @Override
    protected void onBookReady() {
        super.onBookReady();
        Book book = getCurrentBook();
        if (book != null) {
            // The shelf is notified only when a current book exists. The status is set to exists
            // either way.
            BookShelfFragment.notifyBookOpened(book.getBookID());
        }
        setBookStatus(BookStatus.exists);
    }

    private void loadBookDetail() {
        Book currentBook = getCurrentBook();
        if (currentBook != null) {
            // Imported books use the share URL directly. Other books fetch the detail text first.
            if (currentBook.isImportedBook()) {
                bookDetailText = ReadingHelper.getShareUrl();
                inflateShareView(shareRadioGroup.getCheckedRadioButtonId());
            } else {
                String url = "http://m.bookapp.example/main-android/detail/" + currentBook.getBookID();
                final String finalUrl = url;
                ShareUrlTask getDetailTask = new ShareUrlTask(this, finalUrl) {
                    @Override
                    protected void onSuccess(Object ret) throws Exception {
                        applyDetail((String) ret);
                    }

                    @Override
                    protected void onPreExecute() throws Exception {
                        super.onPreExecute();
                        BookReadingActivityNew.this.showProgressDialog("");
                    }

                    protected void applyDetail(String ret) throws Exception {
                        super.onSuccess(ret);
                        // An empty result keeps the previous bookDetailText.
                        if (StringUtil.isNotEmpty(ret)) bookDetailText = ret;
                    }

                    @Override
                    protected void onFinally() throws RuntimeException {
                        super.onFinally();
                        BookReadingActivityNew.this.closeProgressDialog();
                        // The share view is inflated in onFinally, so it appears whether the fetch
                        // succeeded or failed.
                        inflateShareView(shareRadioGroup.getCheckedRadioButtonId());
                    }
                };
                getDetailTask.execute();
            }
        }
    }

    /**
     * Only clicks are forwarded, to the chapter content click report.
     */
    private class AdEventReceiver implements AdvertListener {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded(Object o) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClicked(Object o) {
            reportChapterContentClick();
        }
    }

    /**
     * Only clicks are forwarded, to the chapter end click report.
     */
    private class AdEventLoader implements AdvertListener {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded(Object o) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClicked(Object o) {
            reportChapterEndClick();
        }
    }

    /**
     * Holds a span from a start chapter and offset to an end chapter and offset, with its word
     * count. selected starts at 0.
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
     * Only clicks are forwarded, to the interstitial click report.
     */
    private class AdClickForwarder implements AdvertListener {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded(Object o) {

        }

        @Override
        public void onAdFailed(String s) {

        }

        @Override
        public void onAdClicked(Object o) {
            reportInterstitialClick(o);
        }
    }

    @Override
    protected boolean isFeatureEnabled() {
        // Always returns false.
        return false;
    }

    @Override
    protected void onReaderInfoLoaded(ReaderInfo readerInfo, Bundle bundle) {
        super.onReaderInfoLoaded(readerInfo, bundle);
        if (readerInfo != null) {
            Discount discount = readerInfo.getDiscount();
            discountHolder.set(discount);
            if (bundle != null) {
                String tClsName = bundle.getString("cls_name");
                // The discount banner is shown only for requests tagged with this class name
                // (compared case-insensitively), as restoreDiscountState does. The discount is
                // cached either way.
                boolean isCurrentPage = BookReadingActivityNew.class.getName().equalsIgnoreCase(tClsName);
                if (isCurrentPage) {
                    showDiscountBanner(discount);
                }

            }

        }
    }

    private void restoreDiscountState() {
        if (getCurrentBook() == null)
            return;
        if (readerView == null)
            return;

        // A cached discount is reused. Otherwise reader info is requested, and onReaderInfoLoaded
        // shows the banner when it arrives.
        if (discountHolder.get() != null) {
            showDiscountBanner(discountHolder.get());
        } else {
            Bundle b = new Bundle();
            b.putString("cls_name", BookReadingActivityNew.class.getName());
            requestReaderInfo(b);
        }
    }

    private void showDiscountBanner(Discount discount) {

        if (discount != null && discount.isValid()) {
            if (AccountUtils.shouldHideDiscount()) {
                audioEntrance.setVisibility(View.GONE);
            } else {
                audioEntrance.setVisibility(View.VISIBLE);
                String eventKey = tracking.ActionType.view.name() + "_" + "幸运折扣_button";
                // The exposure event is recorded only once per key for the life of this activity.
                // extraParams stores only the key, with a placeholder value.
                if (!extraParams.containsKey(eventKey)) {
                    // 曝光
                    String chapterID = "null";
                    try {
                        chapterID = readerView.getCurPageInfo().getChapterId();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    UploadManager.addToDB(buildEvent(tracking.ActionType.view, null, "幸运折扣_button").addParamForAction("chapter_id", chapterID));

                    extraParams.put(eventKey, "-");
                }

                // Click listeners are attached only while the entrance is visible.
                audioEntrance.setOnClickListener(this);
                closeButton.setOnClickListener(this);
            }
        } else {
            audioEntrance.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most one toast, in priority order: global free, then limit-free for this book, then
     * a coupon for this book. Nothing is shown when none of these applies, or when the book is
     * null and global free is off.
     */
    private void showFreeToast() {

        String text = null;

        Book book = getCurrentBook();

        if (User.hasGlobalFree()) {
            View view = LayoutInflater.from(this).inflate(R.layout.toast_book_reading, null);
            TextView toastTextView = (TextView) view.findViewById(R.id.toast_book_reading_tv);
            text = "全场免费\n" + User.getFreeTimeOnGlobalFree();
            toastTextView.setText(text);
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(view);
            toast.show();
        } else {
            if (book != null) {
                if (LimitFreeTask.isLimitFree(book.getBookID())) {
                    long endTime = LimitFreeTask.getLimitFreeEndTime(book.getBookID());
                    View view = LayoutInflater.from(this).inflate(R.layout.toast_book_reading, null);
                    TextView toastTextView = (TextView) view.findViewById(R.id.toast_book_reading_tv);
                    text = "限时免费\n" + formatRemainingTime(endTime);
                    toastTextView.setText(text);

                    Toast toast = new Toast(this);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setView(view);
                    toast.show();
                } else {
                    if (GetBookShelfBannerTask.hasCoupon(book.getBookID())) {
                        View view = LayoutInflater.from(this).inflate(R.layout.toast_book_reading, null);
                        TextView toastTextView = (TextView) view.findViewById(R.id.toast_book_reading_tv);
                        String couponType = GetBookShelfBannerTask.getCouponType(book.getBookID());

                        if (StringUtil.isEmpty(couponType)) {
                            text = "已过期";
                        } else {
                            // "限免" is shown as "限时免费". Any other non-empty type is shown as
                            // "限时优惠", and an empty type is shown as "已过期".
                            couponType = couponType.equals("限免") ? "限时免费" : "限时优惠";
                            text = couponType + "\n" + book.getFreeTimeOnCoupon();
                        }

                        toastTextView.setText(text);

                        Toast toast = new Toast(this);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setView(view);
                        toast.show();
                    }
                }
            }

        }

    }

    /**
     * Formats the gap between endTime and the current time as days, hours and minutes. The
     * difference is taken as an absolute value, so no part is ever negative. For example, a gap of
     * 90,061,000 ms (86,400,000 + 3,600,000 + 60,000 + 1,000) gives "还剩1天1时1分", and the leftover
     * seconds are dropped.
     */
    private static String formatRemainingTime(long endTime) {
        long timeLong = SettingService.getCurrentTime();
        timeLong = Math.abs(endTime - timeLong);

        long dayLong = timeLong / (24 * 60 * 60 * 1000);
        long hourLong = timeLong % (1000 * 24 * 60 * 60) / (1000 * 60 * 60);

        long minLong = timeLong % (1000 * 24 * 60 * 60) % (1000 * 60 * 60) / (1000 * 60);

        return String.format(Locale.CHINA, "还剩%d天%d时%d分", dayLong, hourLong, minLong);
    }

    private void updateBuyIcon() {

        Book book = getCurrentBook();

        if (book == null || buyButton == null) {
            return;
        }

        try {
            VipInfo vipInfo = AccountUtils.getVipInfo();

            // A book with a score of 0 or less always shows the download icon.
            if (book.getBookScore() <= 0) {
                buyButton.setImageResource(R.drawable.ic_book_read_download);
            } else {
                // VIP books show the download icon while the user has VIP free time, and the buy
                // button is hidden when the whole book must be bought. All other cases show the
                // buy icon.
                if (book.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0) {
                    if (book.isNeedBuyAll()) {
                        buyButton.setImageResource(R.drawable.ic_book_read_download);
                        setBuyButtonVisible2(false, "updateBuyIcon-001");
                    } else {
                        buyButton.setImageResource(R.drawable.ic_book_read_download);
                    }
                } else {
                    if (book.isNeedBuyAll()) {
                        buyButton.setImageResource(R.drawable.ic_book_read_buy);
                    } else {
                        buyButton.setImageResource(R.drawable.ic_book_read_buy);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected int executeEvent(String eventName) {
        try {
            // A failure while refreshing is only logged, so the task below still runs.
            refreshReaderStyle();
            refreshReaderContent();
        } catch (Exception e) {
            e.printStackTrace();
        }

        User user = AccountUtils.getUser();

        if (user != null) {
            RecDialogTask t = new RecDialogTask(this, user.getUserID(), tag) {

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    setLoadingVisible(true, "executeEvent->SyncUserGoldNumTask");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    setLoadingVisible(false, "executeEvent->SyncUserGoldNumTask");
                    Book book = getCurrentBook();
                    // Once the task finishes, any pending purchase resumes based on payPosition:
                    // the whole book is reloaded at the current record, or the batch is bought
                    // again.
                    if (payPosition == PayPosition.zenben_buy) {
                        setCurrentBook(book, readerView.getCurrentReaderRecord());
                    } else if (payPosition == PayPosition.batch_buy) {
                        purchaseBatch(batchIndex);
                    }
                }
            };
            t.prepare().execute();

        }
        // Always returns 1.
        return 1;
    }

    private long bannerChangeTimeA;

    private long adRefreshDelayMs;
    private long adCloseDelayMs;
    private volatile int gdtAdLoadState;

    private int bannerRetryCount;


    /**
     * The time of the last banner change, used by changeBannerView to enforce bannerChangeTimeA.
     */
    private final AtomicLong lastBannerLoadTime;
    private final AtomicInteger pendingActionCount;

    private void initBannerChangeTime2() {
        try {
            int a25 = AccountUtils.getConfig().getA25();
            Logger.e("BookReadingActivityNew", "initBannerChangeTime(),a25=" + a25);
            // The interval is floored at 15 seconds, so a25 = 10 gives 15000 ms and a25 = 30 gives
            // 30000 ms. The multiplication is done in int before widening to long.
            bannerChangeTimeA = Math.max(a25, 15) * 1000;


            // 动态调整广告参数
            adRefreshDelayMs = Math.max(a25, 15) * 1000;
            adCloseDelayMs = Math.max(a25, 15) * 1000;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBannerState() {

    }


    /**
     * 加载广点通Banner
     *
     * @param adItem
     */
    private void addGdtBanner(AdItem adItem) {

        // An existing banner is reloaded only after a failed load (state 0). After a load, close
        // or click (state 1), it is left alone.
        if (adBanner != null) {
            if (gdtAdLoadState == 0) {
                adBanner.reload();
            }

            Logger.e("TAG_FOR_BANNER", "gdt_add_banner_view(202-before),已初始化，正重新加载~,gdt_adv_load_suc=" + gdtAdLoadState);
        } else {
            // needShowAdvert is checked only when creating a banner, and adItem is read only on
            // this path.
            if (!needShowAdvert()) {
                return;
            }
            String appId = adItem.getAppId();
            String adId = adItem.getAdId();
            Logger.e("TAG_FOR_BANNER", "gdt_add_banner_view(202),appId=" + appId + ",adId=" + adId);
            AdFactory primaryFactory = AdManager.getPrimaryFactory();
            if (primaryFactory != null) {

                setLoadStatus2(LoadStatus.LOADING, "gdt_add_banner_view()");
                adBanner = AdBinder.create().bindListener(primaryFactory.createBanner(BookReadingActivityNew.this, appId, adId), new AdvertListener() {

                    @Override
                    public void onAdClosed() {
                        gdtAdLoadState = 1;
                        adShowing.set(false);
                        setBannerVisibility(-1);
                        Logger.e("TAG_FOR_BANNER", "onADClosed(206)");
                        // closeBanner destroys adBanner and sets it to null, so the next
                        // addGdtBanner call creates a new banner instead of reloading.
                        closeBanner();
                    }

                    @Override
                    public void onAdLoaded(Object o) {
                        Logger.e("TAG_FOR_BANNER", "onADReceiv(204)");
                        adShowing.set(true);
                        gdtAdLoadState = 1; //加载成功
                        setLoadStatus2(LoadStatus.SUC, "onAdPresent(gdt)");
                        setBannerVisibility(1);
                        // changeBannerView is throttled, so a load that arrives soon after the
                        // previous change only schedules the swap.
                        changeBannerView();
                        GuideActivity.reportAdShow("底部_有效展示", true, getBannerType(), AppPage.yu_du, MainActivity.formatAdId(adId));
                    }

                    @Override
                    public void onAdFailed(String s) {
                        setLoadStatus2(LoadStatus.FAIL, "onAdFailed(gdt)");
                        gdtAdLoadState = 0; // 加载失败
                        Logger.e("TAG_FOR_BANNER", "onNoAD(203),msg=" + s);
                        adShowing.set(false);
                        setBannerVisibility(-1);
                        GuideActivity.reportAdShow("底部_有效展示", false, getBannerType(), AppPage.yu_du, MainActivity.formatAdId(adId));
                    }

                    @Override
                    public void onAdClicked(Object o) {
                        gdtAdLoadState = 1;
                        Logger.e("TAG_FOR_BANNER", "onADClicked(207)");
                        trackBannerClick();
                    }

                });

                Bundle b = new Bundle();
                b.putInt("KEY_BANNER_READING_TYPE", 1);
                adBanner.load(b);            }
        }
    }


    /**
     * 更换广告展示
     */
    private void changeBannerView() {
        if (!screenOn.get()) {
            Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),IS_SCREEN_ON=false");
        } else {


            long now = System.currentTimeMillis();
            long diff = now - lastBannerLoadTime.get();

            // This throttles banner changes. A call that comes earlier than bannerChangeTimeA
            // after the last change is postponed, with a delay of at least 2000 ms. For example,
            // with an interval of 15000 and diff = 14000, the delay is max(1000, 2000) = 2000 ms.
            if (diff < bannerChangeTimeA) {
                Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),diff < TIME_FOR_GDT_RELOAD");
                // Removing the message first keeps at most one -407 message pending.
                removeMessage(-407);
                sendEmptyMessageDelayed(-407, Math.max(bannerChangeTimeA - diff, 2000));
            } else {

                // The timestamp is stored before the platform and needShowAdvert checks, so an
                // early return below still restarts the interval.
                lastBannerLoadTime.set(now);
                AdPlatform bt = getBannerType();
                if (bt != AdPlatform.gdt) {
                    Logger.e("TAG_FOR_BANNER", "---err---gdt_change_banner_view(),bt=" + bt);
                    return;
                }
                if (!needShowAdvert()) {
                    Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),showAdv == false");
                    return;
                }
                Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(211),bt=" + bt);
                hideSoftInput(this);

                try {
                    if (adBanner != null) {
                        if (bannerView != null) {
                            // The previous ad view is removed first, so only one ad view from this
                            // banner is ever attached.
                            gdtBannerGroup.removeView(bannerView);
                        }
                        AdInfo tAdInfo = adBanner.getAdInfo();
                        View ip = adBanner.createView(gdtBannerGroup, tAdInfo);
                        View bannerObject = ip;
                        int height = DensityUtil.dip2px(this, 50);
                        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        // The top padding is a fifth of the 50dp height. At density 2 that is 100
                        // px tall with 20 px of padding.
                        gdtBannerGroup.setPadding(0, height / 5, 0, 0);
                        // Inserting at index 0 puts the ad first among the group's children, so it
                        // is drawn beneath any other child, such as the self banner layout.
                        gdtBannerGroup.addView(ip, 0, rp);
                        bannerView = bannerObject;
                        adBanner.onViewAdded(bannerObject, tAdInfo);
                        onBannerVisible(null);
                        removeMessage(-407);
                        // After a successful swap, the next change is scheduled one full interval
                        // later.
                        sendEmptyMessageDelayed(-407, bannerChangeTimeA);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void closeBanner() {

        try {
            if (gdtBannerGroup.getChildCount() > 0) {
                int childCount = gdtBannerGroup.getChildCount();
                List<View> vs = new ArrayList<View>();
                // Views are collected first and removed afterwards. Removing inside the index loop
                // would shift later children down and skip some of them. The self banner layout is
                // kept.
                for (int i = 0; i < childCount; i++) {
                    View ivs = gdtBannerGroup.getChildAt(i);

                    if (ivs.getId() != R.id.act_book_reading_self_banner_layout) {
                        vs.add(ivs);
                    }
                }

                if (vs.size() > 0) {
                    for (View v : vs) {
                        gdtBannerGroup.removeView(v);
                    }
                }
            }

            vipAdvertImage.setVisibility(View.GONE);
            gdtBannerGroup.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each ad source is destroyed in its own try block, so one failure does not stop the
        // others from being released.
        try {
            if (adBanner != null) {
                adBanner.destroy();
                adBanner = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (baiduBanner != null) {
                baiduBanner.destroy();
                baiduBanner = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (selfBannerLayout != null) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (secondaryAdManager != null) {
            secondaryAdManager.destroy();
            secondaryAdManager = null;
        }

        try {
            if (tertiaryAdManager != null) {
                tertiaryAdManager.destroy();
                tertiaryAdManager = null;
            }
            advertSource = AdPlatform.none;
        } catch (Exception e) {
            e.printStackTrace();
        }


        // This resets the state so the next load starts from IDLE, with no retries and no banner
        // platform.
        setLoadStatus2(LoadStatus.IDLE, "all_close_banner()");
        bannerRetryCount = 0;
        bannerType = AdPlatform.none;
    }

    private static void hideSoftInput(Activity act) {
        try {
            View view = act.getCurrentFocus();
            // The keyboard is hidden only when a view has focus, since its window token is needed.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter is held through a weak reference so pending messages do not keep it alive.
     * Messages are dropped once it has been collected, or if it was null at construction.
     */
    public static class SearchResultHandler extends Handler {
        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public SearchResultHandler(GlobalSearchAdapter adapter) {
            if (adapter != null)
                this.adapterRef = new WeakReference<GlobalSearchAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (adapterRef == null || adapterRef.get() == null) {
                return;
            }
            GlobalSearchAdapter adapter = adapterRef.get();
            switch (msg.what) {
                // Only this message code is handled: the item is added and the list refreshed.
                // Other codes are ignored.
                case 1380095568:
                    SearchModel.SearchResultItem item = (SearchModel.SearchResultItem) (msg.obj);
                    adapter.addItem(item, null);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only battery-changed broadcasts are handled, and the raw level extra is passed to
            // the battery view.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }
    }
}
