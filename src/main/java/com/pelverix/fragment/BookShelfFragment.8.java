package com.pelverix.fragment;
import common.DensityUtil;
import common.GsonUtil;
import common.StringUtil;
import common.ToastUtil;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import selection.SelectState;

import ad.AdParams;
import dialog.DialogUtil.DialogResultListener;
import entry.EntryItem;
import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;
import theme.ThemeManager;
import app.data.model.UploadManager;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.AdapterItem;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.pullrefresh.PullToRefreshRecyclerView;
import com.pelverix.wraprecycler.WrapRecyclerView;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookFeed;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.model.BookExtraInfo;
import com.pelverix.model.Book;
import com.pelverix.model.CarouselItem;
import com.pelverix.model.LandInfo;
import com.pelverix.model.User;
import com.pelverix.task.AddBooksToFeedTask;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.RemoveFattenedTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AppUtils;
import com.pelverix.widget.GuideArrowsMarkView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class BookShelfFragment extends SuperFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, MainActivity.TabChangeListener, MainActivity.BackKeyListener, PullToRefreshRecyclerView.RefreshListener, WrapRecyclerView.ScrollListener, WrapRecyclerView.ItemActionListener, com.pelverix.nanohttpd.UploadListener {

    @Inject
    BookDao bookDao;

    @Inject
    GroupDao groupDao;

    private Animator animatorOut;

    @InjectView(R.id.fg_book_shelf_top_layout_edit)
    View editLayout;

    @InjectView(R.id.fg_book_shelf_record_imv)
    ImageView recordImage;

    @InjectView(R.id.fg_book_shelf_jump_sign)
    ImageView jumpSignView;

    @InjectView(R.id.fg_book_shelf_delete)
    TextView deleteButton;

    @InjectView(R.id.fg_book_shelf_sort_list)
    ImageView sortButton;

    @InjectView(R.id.fg_book_shelf_back_icon)
    ImageView backIcon;

    @InjectView(R.id.fg_book_shelf_soft_search)
    ImageView searchIcon;

    View contentView;

    WrapRecyclerView recyclerView;
    View emptyView2;
    View bannerHeader;
    View bannerView;
    private View bannerCloseLayout;
    private ViewSwitcher bannerSwitcher;
    private ImageView bannerImage;
    private TextView couponText;

    private CarouselItem banner;

    private volatile boolean editMode;

    private final int initialTopPadding;

    RecordImageRunnable recordTask;

    private volatile ShelfAdapter shelfAdapter = null;

    private volatile Map<String, String> markedBooks;

    private final int bannerHeight;

    RefreshShelfTask refreshTask;

    private ArgbEvaluator argbEvaluator;

    private int startColor;

    private int endColor;

    private String pendingText;

    private class BatchMoveCallback implements DialogResultListener {

        List<Integer> bookIds;

        boolean fromFeed;

        @Override
        public void onOK(Bundle data) {
            // The ids go in deleteBooks' first argument. SingleBookCallback passes its id as the
            // second, with fromFeed false.
            BookShelfFragment.this.deleteBooks(bookIds, null, fromFeed);
        }

        @Override
        public void onCancel(Bundle data) {

        }

        public BatchMoveCallback(List<Integer> bookIds, boolean fromFeed) {
            this.bookIds = bookIds;
            this.fromFeed = fromFeed;
        }
    }

    private class SingleBookCallback implements DialogResultListener {

        private Book book;

        @Override
        public void onOK(Bundle data) {

            List bookIds = new ArrayList<>();
            bookIds.add(book.getBookID());
            BookShelfFragment.this.deleteBooks(null, bookIds, false);
        }

        @Override
        public void onCancel(Bundle data) {
        }

        public SingleBookCallback(Book book) {
            this.book = book;
        }
    }

    private void startRotationAnimation() {
        // Built once and reused. Each start turns the sort icon from 90 back to 0 degrees in 200
        // ms.
        if (animatorOut == null) {
            // rotate from 90 back to 0 degrees
            animatorOut = ObjectAnimator.ofFloat(sortButton, "rotation", 90, 0);
            animatorOut.setDuration(200);
        }
        animatorOut.start();
    }

    TextView lastReadUpdateTextView;

    private volatile boolean isBannerLoading;

    private final AtomicInteger bannerLoadCounter;

    private void loadShelfBanner() {
        // Only one banner load at a time. The flag is cleared in onFinally, so a failed load does
        // not block later ones.
        if (isBannerLoading) {
            return;
        }
        isBannerLoading = true;
        new GetBookShelfBannerTask(getActivity()) {
            @Override
            protected void onSuccess(Object object) throws Exception {
                applyBanners((List<CarouselItem>) object);

            }

            protected void applyBanners(List<CarouselItem> topJXItems) throws Exception {
                // The task's own onSuccess runs before its banner count and coupon text are read.
                super.onSuccess(topJXItems);
                bannerCount = getBannerCount();
                if (bannerCount > 0) {
                    addBannerHeader(bannerCount, topJXItems, getCouponText());
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                countBannerLoaded();
                isBannerLoading = false;
                if (shelfAdapter != null) {
                    shelfAdapter.refreshHeader();
                    shelfAdapter.bindRecyclerView(recyclerView);
                }
                // Rebinds every item only when a coupon exists, the switcher was built and the
                // shelf has items.
                if (StringUtil.isNotEmpty(getCouponText()) && bannerSwitcher != null && shelfAdapter != null && shelfAdapter.getItemCount() > 0) {
                    try {
                        refreshItemRange(0, shelfAdapter.getItemCount(), "loadAdBanner()");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    private void countBannerLoaded() {
        // Counts finished loads, failed ones included.
        bannerLoadCounter.incrementAndGet();
    }


    private volatile int refreshCount;

    private void scheduleBannerFlip() {
        if (bannerCount <= 1) {
            return;
        }
        boolean user = User.hasGlobalFree();
        // Global-free users get no rotation, and any pending flip is cancelled.
        if (user) {
            if (flipHandler != null) {
                flipHandler.removeMessages(ShelfHandler.BANNER_PALY_MSG_WHAT);
            }
        } else {
            if (flipHandler == null) {
                flipHandler = new ShelfHandler(this);
            }
            // Each flip waits 5 seconds.
            flipHandler.sendEmptyMessageDelayed(ShelfHandler.BANNER_PALY_MSG_WHAT, 5000);
        }
    }

    private volatile int bannerCount;
    private Handler flipHandler;

    /**
     * Alternates the banner switcher between its two pages.
     */
    private static class ShelfHandler extends Handler {
        static final int BANNER_PALY_MSG_WHAT = 6425;
        /**
         * Held weakly so a delayed message does not keep a destroyed fragment alive. Messages
         * arriving after it is collected are ignored.
         */
        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfHandler(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<BookShelfFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops any other queued flips, so repeated scheduleBannerFlip calls never leave more
            // than one pending.
            removeMessages(msg.what);
            BookShelfFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                if (fragment.bannerHeader == null) {
                    return;
                }
                boolean user = User.hasGlobalFree();
                if (user) {
                    return;
                }
                if (msg.what == BANNER_PALY_MSG_WHAT) {
                    if (fragment.bannerSwitcher != null) {
                        // Page tags must be "tag_0" or "tag_1". Any other tag leaves the page
                        // unchanged, but the flip is still rescheduled.
                        final String pageTag = (String) fragment.bannerSwitcher.getCurrentView().getTag();
                        if ("tag_0".equals(pageTag)) {
                            fragment.bannerSwitcher.setDisplayedChild(1);
                        } else if ("tag_1".equals(pageTag)) {
                            fragment.bannerSwitcher.setDisplayedChild(0);
                        }
                        // Keeps the loop going. It stops once bannerCount is at most 1 or the user
                        // has global free access.
                        fragment.scheduleBannerFlip();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private StatRecord createBehaviorEvent(ActionType actionType, Object param, String target) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(AppPage.shu_jia.name());
        statRecord.setParentPage(null);
        statRecord.addParamForPage(getStatParams());
        statRecord.setAction(actionType.name());
        // param is serialized to JSON only when non-null. Page is always the shelf and parent page
        // is always null.
        if (param != null) {
            statRecord.setActionParams(GsonUtil.getGson().toJson(param));
        }
        statRecord.setTarget(target);
        return statRecord;
    }


    /**
     * Page statistics parameters, split by paying and free users.
     */
    @Override
    public Map<String, Object> getStatParams() {
        Map<String, Object> map = new HashMap<>();
        User user = AccountUtils.getLoginUser();
        String type = "免费用户";
        // Paying means more than 1 gold, so a user with exactly 1 counts as free.
        if (user != null && user.getAndroidGoldNum() > 1) {
            type = "付费用户";
        }
        map.put("type", type);
        return map;
    }

    private EntryItem createTodayFreeEntry() {
        EntryItem entry = new EntryItem();
        entry.setTitle("今日免费");
        LandInfo landInfo = new LandInfo();
        landInfo.setLandType(29);
        landInfo.setTempIntentData(getTempIntentData());
        entry.setLand(landInfo);
        return entry;
    }

    private void removeBannerHeader() {
        if (bannerHeader != null && recyclerView != null) {
            recyclerView.removeHeaderView(bannerHeader);
            bannerHeader.requestLayout();
            // Cleared so the handler's null check stops rotation and the next add inflates a fresh
            // header.
            bannerHeader = null;
        }
    }


    private void addBannerHeader(int bannerCount, List<CarouselItem> topJXItems, String couponStr) {
        // Nothing is inflated or tracked when there are no banners.
        if (bannerCount <= 0) {
            return;
        }
        try {
            bannerHeader = LayoutInflater.from(getActivity()).inflate(R.layout.layout_book_shelf_header_banner, null);
            bannerView = bannerHeader.findViewById(R.id.layout_shelf_ad_banner_content_coupon_layout);
            bannerCloseLayout = bannerHeader.findViewById(R.id.layout_shelf_ad_banner_close_layout_tmp);
            bannerCloseLayout.setOnClickListener(this);
            RelativeLayout parentLayout = (RelativeLayout) bannerHeader.findViewById(R.id.layout_shelf_ad_switcher_parent_layout);
            bannerSwitcher = (ViewSwitcher) bannerHeader.findViewById(R.id.layout_shelf_ad_banner_content_layout_switcher);
            bannerSwitcher.setInAnimation(bannerHeader.getContext(), R.anim.hot_in);
            bannerSwitcher.setOutAnimation(bannerHeader.getContext(), R.anim.hot_out);
            bannerImage = (ImageView) bannerSwitcher.findViewById(R.id.layout_shelf_ad_banner_img);
            ThemeManager.getInstance().applyTheme(bannerHeader);

            int imgHeight = DensityUtil.dip2px(getActivity(), 100);
            int screenWidth = SupperApplication.getScreenWidth();
            if (imgHeight < 300 && screenWidth == 1080) {
                // Only at exactly 1080 px wide and a 100dp image under 300 px. The a terms cancel,
                // so padding = 18 + 57 - imgHeight*19/100. With imgHeight 275: 52 and 16, so left
                // 2 and right 21, giving 23 on both sides.
                int stdCloseIconHeight = imgHeight * 19 / 100;
                int stdCloseIconWidth = 57;
                int a = imgHeight * 6 / 100;
                int b = 18;
                int cloLeftP = b - a;
                int cloRightP0 = stdCloseIconWidth - stdCloseIconHeight;
                int cloRightP = cloRightP0 + a;
                int padding = cloLeftP + cloRightP;
                parentLayout.setPadding(padding, 0, padding, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        int jx_img_item_size = 0;

        boolean bannerDoit = false;
        boolean couponDoit = false;

        // Picks the first non-null item. Discount (isZk) items are skipped for users with more
        // than 1 gold. banner stays null if every item is skipped.
        banner = null;
        if (topJXItems != null) {
            jx_img_item_size = topJXItems.size();
            if (jx_img_item_size > 0) {
                for (int index = 0; index < jx_img_item_size; index++) {
                    CarouselItem item = topJXItems.get(index);
                    if (item == null) continue;
                    if (item.isZk()) {
                        User user = AccountUtils.getLoginUser();
                        boolean hasM = user != null && user.getAndroidGoldNum() > 1;
                        if (!hasM) {
                            banner = item;
                            break;
                        } else {
                            continue;
                        }
                    } else {
                        banner = item;
                        break;
                    }
                }
            }
        }
        try {
            if (banner != null) {//如果没有，但有优惠，就显示优惠
                bannerDoit = true;
                bannerSwitcher.getChildAt(1).setVisibility(View.VISIBLE);
                String url = banner.getImg();
                ImageLoaderUtil.loadImage(AdParams.toImageUrl(url), banner, bannerImage);
                bannerHeader.requestLayout();
                bannerDoit = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bannerSwitcher is null if inflation above threw, so the coupon page is then not set up.
        if (StringUtil.isNotEmpty(couponStr) && bannerSwitcher != null) {
            bannerSwitcher.getChildAt(0).setVisibility(View.VISIBLE);
            CharSequence showVal = couponStr;

            couponText = (TextView) bannerHeader.findViewById(R.id.layout_shelf_ad_banner_coupon_text);
            couponText.setText(showVal);
            couponDoit = true;
        }

        Logger.e(tag, "addHeaderView2a(),a=" + bannerDoit + ",b=" + couponDoit + ",couponStr=" + couponStr + ",jx_img_item_size=" + jx_img_item_size);
        if (bannerDoit || couponDoit) {

            if ((bannerDoit && couponDoit) || bannerDoit) {
                bannerSwitcher.setDisplayedChild(1);
                if (bannerDoit && couponDoit) {
                    scheduleBannerFlip();
                }
            } else if (couponDoit) {
                bannerSwitcher.setDisplayedChild(0);
            }


            bannerSwitcher.getChildAt(0).setOnClickListener(this);
            bannerSwitcher.getChildAt(1).setOnClickListener(this);
            // One map is reused, so with both present the coupon event overwrites "config" after
            // the banner event is sent.
            HashMap<String, String> statBannerEvHashMap = new HashMap<>(2);
            if (bannerDoit) {
                UploadManager.addToDB(createBehaviorEvent(ActionType.view, banner, "banner_button"));
                statBannerEvHashMap.put("config", GsonUtil.getGson().toJson(banner));
                statBannerEvHashMap.put("source", "运营配置");
                AppUtils.onEvent(getActivity(), "Shelf_Banner_PV", statBannerEvHashMap);
            }
            if (couponDoit) {
                UploadManager.addToDB(createBehaviorEvent(ActionType.view, null, "banner_button").addParamForAction("title", "优惠"));
                statBannerEvHashMap.put("config", "优惠");
                statBannerEvHashMap.put("source", "运营配置");
                AppUtils.onEvent(getActivity(), "Shelf_Banner_PV", statBannerEvHashMap);
                // Runs after the choice above, so when both banner and coupon exist the coupon
                // page is shown first. The flip then alternates from there.
                bannerSwitcher.setDisplayedChild(0);
            }
            // The banner goes in as header index 1.
            recyclerView.addHeaderView(1, bannerHeader);

        } else {
            Logger.e(tag, "addHeaderView2a(),will return");
        }

    }


    private void addThirdHeader() {
        emptyView2 = LayoutInflater.from(getActivity()).inflate(R.layout.layout_book_shelf_header_3, null);
        recyclerView.addHeaderView(emptyView2);
    }


    private volatile boolean feedRunning;


    private void showRecordGuide(View v) {
        beforeShowPopup();
        View parentView = inflater.inflate(R.layout.layout_book_shelf_record_guide, getPopupParent());

        RelativeLayout textLayout = (RelativeLayout) parentView.findViewById(R.id.layout_welfare_guide_desc_layout);
        GuideArrowsMarkView guideArrowsMarkView = (GuideArrowsMarkView) parentView.findViewById(R.id.layout_welfare_guide_mark_view);
        guideArrowsMarkView.setView(v);

        View viewWelfareTop = parentView.findViewById(R.id.layout_welfare_temp_iv);
        setViewHeight(viewWelfareTop, getTopOffset());

        textLayout.setY(guideArrowsMarkView.getBottomLine());


        // A previous popup is closed first. Its own dismiss listener still runs.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // -1 is MATCH_PARENT in both directions. The popup is focusable, so it takes touches and
        // the back key.
        popupWindow = new PopupWindow(parentView, -1, -1, true);
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                disDialog();
            }
        });

        textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                disDialog();
            }
        });


        guideArrowsMarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disDialog();
            }
        });


        // A non-null, transparent background. On older Android versions PopupWindow only dismisses
        // on back or outside touches when a background is set.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (recordTask != null) {
                    recordTask.onPopupDismissed();
                }
                // The guide is shown once. Any dismissal clears the flag.
                AccountUtils.setShowRecordGuide(false);
            }
        });
        // 16 is SOFT_INPUT_ADJUST_RESIZE.
        popupWindow.setSoftInputMode(16);
        popupWindow.setClippingEnabled(false);
        // With a translucent status bar the popup starts at the very top. Otherwise it is shifted
        // down by getTopOffset().
        int topOffsetY = AppUtils.isTranslucentStatusBar() ? 0 : getTopOffset();
        popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, topOffsetY);

    }


    private void showNewYearTip() {
        beforeShowPopup();
        View view = this.inflater.inflate(R.layout.popup_new_year_theme_tip, getPopupParent());
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(view, -1, -1, true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disDialog();
            }
        });

        view.findViewById(R.id.popup_new_year_theme_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disDialog();
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.trans_black_50)));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                refreshTask.onPopupDismissed();
            }
        });
        popupWindow.setSoftInputMode(16);
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
    }


    private void markBookPending(String bookId) {
        // Only the key's presence is checked. The value is never read.
        markedBooks.put(bookId, "-");
    }

    private boolean isBookMarked(String bookId) {
        return markedBooks.containsKey(bookId);
    }

    private void updateFeedStatus(Map<String, BookGroupInfo> infos) throws Exception {
        if (infos == null) {
            return;
        }
        List<BookFeed> bookFeeds = groupDao.queryAll();
        for (BookFeed bookFeed : bookFeeds) {
            BookGroupInfo bookGroupInfo = infos.get(bookFeed.getBookId());
            if (bookGroupInfo != null) {
                bookFeed.setMaxChapters(bookGroupInfo.getLastChapterCount());
                // Fattened once the chapters added since feed start reach feedChapters. Max 120,
                // start 100, feedChapters 20 gives 20 >= 20. Only in-pool, still-unfattened feeds
                // change status and get their fattened times.
                if (bookFeed.getMaxChapters() - bookFeed.getFeedChapterStart() >= bookFeed.getFeedChapters()) {
                    if (BookFeed.POOL_IN == bookFeed.getFeedPool() && BookFeed.STAUTS_UNFATTENED == bookFeed.getFeedStatus()) {
                        bookFeed.setFeedStatus(BookFeed.STAUTS_FATTENED);
                        bookFeed.setFatenedTime(bookGroupInfo.getLastUpdateDate());
                        bookFeed.setFatenedLocalTime(new Date().getTime());
                    }
                }
                // Every matched feed is saved, even without a status change, so its max chapter
                // count keeps up with the server.
                groupDao.saveOrUpdate(bookFeed);
                Book b = bookFeed.getBook();
                // This runs after the save, so a feed still unfattened whose book has a write
                // status other than 101 is deleted again in the same pass. postFeedRefresh can
                // fire once per such book.
                if (bookFeed.getFeedStatus() == BookFeed.STAUTS_UNFATTENED && b != null && b.getWritestatus() != 101) {
                    groupDao.deleteById(bookFeed.getBookId());
                    postFeedRefresh();
                }
            }
        }
        // Gets the whole list read at the start, including feeds just deleted. A null map returns
        // earlier without any notification.
        notifyFeedUpdated(bookFeeds);
    }

    public void clearFattenedBook(final String bookId, final int position) {
        // Nothing happens unless the cached feed map holds this book.
        if (GroupDao.getAllMap() == null || GroupDao.getAllMap().size() == 0) {
            return;
        }
        if (GroupDao.getBookFeedById(bookId) == null) {
            return;
        }
        // Removed from the in-memory map before the task runs, so the book no longer counts as
        // fattened even if the task fails.
        GroupDao.getAllMap().remove(bookId);
        new RemoveFattenedTask(getContext(), bookId) {
            @Override
            protected void onSuccess(Object object) throws Exception {
                applyResult((Integer) object);
            }

            protected void applyResult(Integer object) throws Exception {
                super.onSuccess(object);
                // Only the single row at position is redrawn.
                refreshItemRange(position, 1, "removeFattenedFlag");
            }
        }.execute();
    }

    private List<AdapterItem> getSelectedBookItems() {
        List<AdapterItem> bookItems = new ArrayList<>();
        List<AdapterItem> allItems = shelfAdapter.getItems();
        for (AdapterItem item : allItems) {
            // Every adapter item's state must be a SelectState, or this cast throws.
            if (((SelectState) item.getState()).isSelected()) {
                bookItems.add(item);
            }
        }
        return bookItems;
    }

    public void addSelectedToFeedArea() {
        List<AdapterItem> bookItems = getSelectedBookItems();
        if (bookItems == null || bookItems.size() == 0) {
            ToastUtil.show(getActivity(), "请先选择书籍");
            return;
        }
        List<BookFeed> feeds = new ArrayList<>();
        StringBuilder toastStr = new StringBuilder();
        StringBuilder content = new StringBuilder();
        int conditionNoMetCount = 0;
        for (AdapterItem item : bookItems) {
            if (item.getData() instanceof BookBag) {
                conditionNoMetCount++;
                // Only the first rejection reason is kept in toastStr. content names each rejected
                // book and lists groups once.
                if (toastStr.toString().length() == 0) {
                    toastStr.append("分组不能加入养肥区哦");
                }
                if (!content.toString().contains("分组")) {
                    content.append("分组\n");
                }
                continue;
            }
            if (item.getData() instanceof Book) {
                Book b = (Book) item.getData();
                if (b.isImportedBook()) {
                    conditionNoMetCount++;
                    if (toastStr.toString().length() == 0) {
                        String str = "";
                        str = "《" + b.getBookTitle() + "》" + "是本地导入书籍，不能加入养肥区哦";
                        toastStr.append(str);
                    }
                    content.append("《" + b.getBookTitle() + "》" + "\n");
                    continue;
                }
                // Books with write status 102 or 0 fall through to the rejection below. All others
                // also need a read record and extra info.
                if (b.getWritestatus() != 102 && b.getWritestatus() != 0) {
                    BookExtraInfo bookExtraInfo = BookExtraInfoDao.getBookExtraInfo(b.getBookID());
                    if (ReadRecordAllListLoadTask.findReadRecord(b.getBookID()) == null || bookExtraInfo == null) {
                        conditionNoMetCount++;
                        if (toastStr.toString().length() == 0) {
                            String str = "";
                            str = "《" + b.getBookTitle() + "》" + "未阅读过，不能加入养肥区哦";
                            toastStr.append(str);
                        }
                        content.append("《" + b.getBookTitle() + "》" + "\n");
                        continue;
                    }
                    BookFeed bf = BookFeed.createDefaultBF();
                    bf.setBookId(b.getBookID());
                    int maxChapter = getMaxChapterCount(bookExtraInfo);
                    bf.setMaxChapters(maxChapter);
                    // Feed start equals the current max chapter, so fattening counts only chapters
                    // added from now on.
                    bf.setFeedChapterStart(maxChapter);
                    feeds.add(bf);
                    continue;
                }
                conditionNoMetCount++;
                if (toastStr.toString().length() == 0) {
                    String str = "";
                    str = "《" + b.getBookTitle() + "》" + "已经完结了，不能加入养肥区哦";
                    toastStr.append(str);
                }
                content.append("《" + b.getBookTitle() + "》" + "\n");
            }
        }
        // All or nothing: a single rejected item stops every selected book from being added. One
        // failure shows its own message. Several show the combined title list.
        if (conditionNoMetCount > 1) {
            content.append("不能加入养肥区哦");
            ToastUtil.show(getActivity(), "很抱歉，\n" + content.toString());
        } else if (conditionNoMetCount == 1) {
            ToastUtil.show(getActivity(), toastStr.toString());
        } else {
            new AddBooksToFeedTask(getActivity(), feeds) {
                @Override
                protected void onSuccess(Object object) throws Exception {
                    applyResult((Integer) object);
                }

                protected void applyResult(Integer object) throws Exception {
                    super.onSuccess(object);
                    ToastUtil.show(BookShelfFragment.this.getActivity(), "已成功将 " + object + "本书籍加入养肥区");
                    UploadManager.addToDB(BookShelfFragment.this.createBehaviorEvent(ActionType.click, null, "加入养肥区_item"));
                    BookShelfFragment.this.postFeedRefresh();
                    BookShelfFragment.this.startFeedGuide(2);
                }
            }.execute();
        }
    }

}
