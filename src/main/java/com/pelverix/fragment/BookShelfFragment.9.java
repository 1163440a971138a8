package com.pelverix.fragment;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import background.ShelfTask;

import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.AdapterItem;
import common.DateUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.ReadingHelper;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.base.BaseInit;
import com.pelverix.base.BookShelfRelLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookExtraInfo;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.model.FeedItem;
import com.pelverix.model.User;
import com.pelverix.nanohttpd.ServerListener;
import com.pelverix.pullrefresh.PullToRefreshRecyclerView;
import com.pelverix.recycler.WrapRecyclerView;
import com.pelverix.service.SettingService;
import com.pelverix.task.AddToFeedTask;
import com.pelverix.task.BannerFetchTask;
import com.pelverix.task.FeedPoolTask;
import com.pelverix.task.ImageDownloadTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.NotificationUtil;

import dialog.DialogHelper;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import roboguice.inject.InjectView;

import shelf.ShelfItemState;

import tracking.ActionType;

import app.data.model.UploadManager;

import common.DensityUtil;
import common.HashUtil;
import common.StringUtil;
import common.ToastUtil;

/**
 * 书架
 *
 */
public class BookShelfFragment extends SuperFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        MainActivity.TabChangeListener, MainActivity.BackKeyListener,
        PullToRefreshRecyclerView.RefreshListener,
        WrapRecyclerView.ScrollListener,
        WrapRecyclerView.TouchListener,
        ServerListener {

    @Inject
    BookDao bookDao;

    @Inject
    GroupDao groupDao;

    @InjectView(R.id.fg_book_shelf_frame_layout)
    PtrFrameLayout refreshLayout;

    @InjectView(R.id.fg_book_shelf_content_layout)
    BookShelfRelLayout contentLayout;

    private volatile ShelfAdapter shelfAdapter = null;

    @InjectView(R.id.fg_book_shelf_jump_sign)
    ImageView jumpSignView;

    @InjectView(R.id.fg_book_shelf_reading_record)
    View readingRecordView;

    @InjectView(R.id.fg_book_shelf_delete)
    TextView deleteButton;

    @InjectView(R.id.fg_book_shelf_top_title)
    TextView topTitleView;

    @InjectView(R.id.fg_book_shelf_message_center_layout)
    View messageCenterLayout;

    @InjectView(R.id.fg_book_shelf_tips_read_point)
    TextView readPointTip;

    @InjectView(R.id.fg_book_shelf_popup_window_bg)
    TextView popupWindowBgView;

    ListView listView;

    View rootView;

    private ViewSwitcher bannerSwitcher;

    View bannerHeader;

    PopupWindow popupWindow;

    @InjectView(R.id.fg_book_shelf_left_top_ad)
    GifImageView leftTopAdView;

    private String feedTag;

    ReadingHelper bookShelfActivity = null;

    private volatile int shelfState;

    private volatile boolean isLoading;

    private List<BookBag> groupList;

    private List<Book> bookList;

    private volatile BookBag currentGroup;

    private final AtomicInteger taskCounter;

    int lastPosition;

    private boolean adLoaded;

    public void addBookToFeed(Book book) {
        if (book != null) {
            // 新增一个feed item,设置feed基础属性
            FeedItem feedItem = FeedItem.createDefaultBF();
            feedItem.setBookId(book.getBookID());
            BookExtraInfo bookExtraInfo = BookExtraInfoDao.getBookExtraInfo(book.getBookID());
            // A book can enter the feed pool only after it has extra info, which exists once it
            // has been read.
            if (bookExtraInfo == null) {
                ToastUtil.show(getActivity(), "《" + book.getBookTitle() + "》未阅读过，不能加入养肥区哦");
            } else {
                int count = getMaxChapterCount(bookExtraInfo);
                // Start and max are set to the same count, so the book only counts as fattened
                // once new chapters arrive beyond it.
                feedItem.setFeedChapterStart(count);
                feedItem.setMaxChapters(count);

                new AddToFeedTask(getActivity(), feedItem) {
                    @Override
                    protected void onSuccess(Object object) throws Exception {
                        // The result is routed through handleAddResult so that super.onSuccess
                        // still runs before the toast, the action log, the guide and the re-sort.
                        handleAddResult((Boolean) object);
                    }

                    protected void handleAddResult(Boolean b) throws Exception {
                        super.onSuccess(b);
                        // 成功添加提示
                        ToastUtil.show(BookShelfFragment.this.getActivity(), "成功将 1本书加入养肥区");
                        UploadManager.addToDB(BookShelfFragment.this.createActionLog(ActionType.click, null,
                                "加入养肥区_item"));
                        BookShelfFragment.this.startFeedGuide(1);
                        int cgroupid = AccountUtils.getCurrentGroupId();
                        // Re-sorts the current group so the newly fed book moves to its ordered
                        // place.
                        BookShelfFragment.this.sortBooks(cgroupid, false, false, "longClick");
                    }
                }.execute();
            }
        }
    }

    private int getMaxChapterCount(BookExtraInfo bookExtraInfo) {
        // Uses the larger of the stored chapter count and the group's last chapter count. For
        // example, 120 and 135 give 135. Feeding starts from the book's current length.
        return bookExtraInfo.getChapterCount() > getLastChapterCountOf(bookExtraInfo.getBookId())
                ? bookExtraInfo.getChapterCount() : getLastChapterCountOf(bookExtraInfo.getBookId());
    }

    private int getLastChapterCountOf(String bookId) {
        BookGroupInfo bgi = findBookGroupInfo(bookId);
        // A book with no group info counts as 0 chapters, so the extra info count wins.
        return bgi == null ? 0 : bgi.getLastChapterCount();
    }

    public void notifyFeedUpdated(List<FeedItem> feedItems) {
        FeedItem mb = null;
        List<FeedItem> muts = new ArrayList<>();
        for (FeedItem fi : feedItems) {
            // 将已养肥且可以出池的书移出养肥区
            if (fi.getFeedPool() == FeedItem.POOL_IN && fi.getFeedStatus() == FeedItem.STAUTS_FATTENED) {
                if (failDay(fi)) {
                    // Only the first qualifying item is named in the notification. Every
                    // qualifying item is still marked POOL_OUT and counted in muts.
                    if (mb == null) {
                        mb = fi;
                    }
                    fi.setFeedPool(FeedItem.POOL_OUT);
                    muts.add(fi);
                }
            }
        }
        // The notification and FeedPoolTask depend on the first moved item having a Book. When it
        // has none, the POOL_OUT flags set above are only in memory.
        if (mb != null) {
            Book maxBook = mb.getBook();
            if (maxBook != null) {
                String maxAlert = maxBook.getBookTitle();
                // Titles longer than 6 characters keep the first 4 and the last 2 around "...".
                // For example, a 10-character title "ABCDEFGHIJ" shows as "ABCD...IJ".
                if (maxBook.getBookTitle() != null && maxBook.getBookTitle().length() > 6) {
                    maxAlert = maxBook.getBookTitle().substring(0, 4) + "...";
                    maxAlert = maxAlert + maxBook.getBookTitle().subSequence(maxBook.getBookTitle().length() - 2, maxBook.getBookTitle().length());
                }
                // The "等N本书" suffix appears only when more than one book moves out, for example
                // "等3本书".
                String mbStr = "《" + maxAlert + "》" + (muts.size() > 1 ? "等" + muts.size() + "本书" : "") + "已更新至指定章节！快去阅读吧！";
                Intent intent = BookDetailsActivity.createIntent(getActivity(), maxBook, true);
                //创建延迟启动Activity的PendingIntent
                PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationUtil.showNotification(getActivity(), "养肥区书籍待杀！", mbStr, pi);
                new FeedPoolTask(getContext(), muts) {
                    @Override
                    protected void onFinally() throws RuntimeException {
                        super.onFinally();
                        postFeedRefresh();
                    }
                }.execute();
            }
        }
    }

    // 当天首次进入在18点之后，且与养肥时间为同一天时，暂不移出养肥区
    private boolean failDay(FeedItem item) {
        boolean faile = true;
        long firstEnterTime = AccountUtils.getFirstEnterTime();
        Date dbsj = new Date();
        dbsj.setHours(18);
        dbsj.setMinutes(0);
        dbsj.setSeconds(0);
        Date enter_day = new Date(firstEnterTime);
        Logger.e("tag_feed", "当天第一次进入 :" + enter_day.toString());
        if (enter_day.before(dbsj)) {
            Logger.e("tag_feed", "养肥时间 : 18点前");
        } else {
            Date fat_day = new Date(item.getFatenedLocalTime());
            Logger.e("tag_feed", "养肥时间 :" + fat_day.toString());
            faile = DateUtil.isSameDay(enter_day, fat_day) ? false : true;
        }
        return faile;
    }

    private void postFeedRefresh() {
        // The event type is this class's name, with SettingService.eventCodeAt as the code.
        sendEvent(new Event(new EventType(BookShelfFragment.class.getName()), SettingService.eventCodeAt));
    }

    //按规则排序，并显示出来
    private void refreshFeedStatus() {
        int cgroupid = AccountUtils.getCurrentGroupId();
        sortBooks(cgroupid, false, false, "EVENT_WHAT_FEED_BACK_SHLEF_CHANGE");
    }

    public void startFeedGuide(int enterType) {
        if (!AccountUtils.isFeedGuideStep1Shown()) {
            showFeedGuideStep1();
            if (enterType == 2) {
                toggleEditMode();
            }
            // Clears checked and editing on every item, including those just set by toggleEditMode
            // for entry type 2.
            for (AdapterItem o : shelfAdapter.getItems()) {
                ShelfItemState state = (ShelfItemState) o.getState();
                state.setChecked(false);
                state.setEditing(false);
            }
            // The flag is set after the first showing, so this guide appears once per account
            // setting.
            AccountUtils.setFeedGuideStep1Shown(true);
        }
    }

    public void showFeedGuideStep1() {
        // Closes any earlier step-1 guide and the guide popup so that only one overlay is on
        // screen.
        if (feedGuideView != null) {
            feedGuideView.dismiss();
            feedGuideView = null;
        }
        dismissGuidePopup();
        View pop_view = layoutInflater.inflate(R.layout.popup_feed_guide_step1, null, false);
        int width = SupperApplication.getScreenWidth();
        int height = SupperApplication.getScreenHeight();
        // This is a full-screen, non-focusable popup; it closes only through the click handler
        // below or dismiss().
        feedGuideView = new PopupWindow(pop_view, width, height, false);
        pop_view.findViewById(R.id.pop_feed_guide_setp1_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedGuideView.dismiss();
            }
        });
        // Dismissing step 1 opens the sort popup, then step 2 after 300 ms.
        feedGuideView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showSortPopup();
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFeedGuideStep2();
                    }
                }, 300);
            }
        });
        int top = DensityUtil.getStatusBarHeight(getActivity());
        // Clipping is disabled and the popup is shown at 0,0 over the status bar, so the content
        // is padded down by the status bar height.
        pop_view.setPadding(0, top, 0, 0);
        feedGuideView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                R.color.trans_black_75)));
        feedGuideView.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        feedGuideView.setClippingEnabled(false);
        feedGuideView.showAtLocation(pop_view, Gravity.NO_GRAVITY, 0, 0);
    }

    public void showFeedGuideStep2() {
        if (!AccountUtils.isFeedGuideStep2Shown()) {
            Logger.i("tag_feed", "getFeedGuideStep2()");
            int right = DensityUtil.dip2px(getActivity(), 15);
            int paddingTop1 = DensityUtil.dip2px(getActivity(), 48);
            int headerHeight = DensityUtil.dip2px(getActivity(), 90);
            int paddingTop2 = getTopOffset();
            // Top padding is 48dp + the top offset + the 90dp header + 4px. At density 2 that is
            // 96 + offset + 180 + 4 = 280px + offset.
            int paddingTop = paddingTop1 + paddingTop2 + headerHeight + 4;
            dismissGuidePopup();

            View pop_view = layoutInflater.inflate(R.layout.popup_feed_guide_step2, null, false);
            int width = SupperApplication.getScreenWidth();
            int height = SupperApplication.getScreenHeight();
            // Overwrites popupWindow, so later dismiss calls act on this guide.
            popupWindow = new PopupWindow(pop_view, width, height, false);
            pop_view.findViewById(R.id.pop_feed_guide_setp2_ll)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
            pop_view.setPadding(0, paddingTop, right, 0);
            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                    R.color.trans_black_50)));
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            popupWindow.setClippingEnabled(false);
            popupWindow.showAtLocation(pop_view, Gravity.NO_GRAVITY, 0, 0);
            AccountUtils.setFeedGuideStep2Shown(true);
        }
    }

    private void loadTopLeftAd() {
        List<String> keys = new ArrayList<>();
        keys.add("BookSelfLeftAd");
        new BannerFetchTask(getActivity(), keys) {
            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                Logger.e("loadTopLeftYYAd", "onException:" + e.getMessage());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                Logger.e("loadTopLeftYYAd", "onFinally");
                List<List<BannerItem2>> adLists = getResultLists();
                // Only the first item of the first result list is used as the ad.
                if (adLists != null && adLists.size() > 0) {
                    List<BannerItem2> ads = adLists.get(0);
                    if (ads != null && ads.size() > 0) {
                        BannerItem2 ad = ads.get(0);
                        if (ad != null) {
                            Logger.e("loadTopLeftYYAd", "onFinally:operateAd suc.");
                            leftTopAdView.setTag(ad);
                            String img = ad.getImg();
                            if (!StringUtil.isEmpty(img)) {
                                // Gif detection relies only on the URL ending in lowercase ".gif".
                                final boolean isGif = img.endsWith(".gif");
                                String cacheDir = BaseInit.getInstance().getCacheDir();
                                String path;
                                // The cache file name is the MD5 of the image URL, with a "/"
                                // added when cacheDir lacks one.
                                if (cacheDir.endsWith("/")) {
                                    path = cacheDir + HashUtil.toMd5(img);
                                } else {
                                    path = cacheDir + "/" + HashUtil.toMd5(img);
                                }
                                final String localPath = path;
                                new ImageDownloadTask(path, img) {
                                    @Override
                                    protected void onSuccess(Object object) {
                                        onDownloaded((Boolean) object);
                                    }

                                    protected void onDownloaded(Boolean result) {
                                        super.onSuccess(result);
                                        if (result != null && result) {
                                            try {
                                                // adLoaded is set before decoding, so it stays true
                                                // even when decoding throws below.
                                                adLoaded = true;
                                                if (isGif) {
                                                    GifDrawable drawable = new GifDrawable(localPath);
                                                    leftTopAdView.setImageDrawable(drawable);
                                                    Logger.e("loadTopLeftYYAd", "load suc is gif.");
                                                } else {
                                                    Uri uri = Uri.fromFile(new File(localPath));
                                                    leftTopAdView.setImageURI(uri);
                                                    Logger.e("loadTopLeftYYAd", "load suc is static.");
                                                }
                                                // 只在默认分组显示
                                                if (currentGroup.getGroupId() == getDefaultGroup().getGroupId()) {
                                                    leftTopAdView.setVisibility(View.VISIBLE);
                                                } else {
                                                    leftTopAdView.setVisibility(View.GONE);
                                                }
                                            } catch (Exception e) {
                                                Logger.e("loadTopLeftYYAd", "gif load fail:" + e.getMessage());
                                            }
                                        }
                                    }
                                }.execute();
                                // The view log is recorded when the download starts, whatever the
                                // download result.
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("config", ad);
                                UploadManager.addToDB(BookShelfFragment.this.createActionLog(ActionType.view, map,
                                        "导航栏左侧gif_button"));
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    public static class RecordImageRunnable extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public RecordImageRunnable(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            // The fragment is held weakly so that a pending task does not keep it alive.
            View image = fragmentRef.get().readingRecordView.findViewById(R.id.fg_book_shelf_record_imv);
            fragmentRef.get().showRecordGuide(image);
        }
    }

    public static class RefreshShelfTask extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public RefreshShelfTask(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            // The fragment is held weakly so that a pending task does not keep it alive.
            fragmentRef.get().showNewYearTip();
        }
    }

    private static class ShelfHandler extends Handler {
        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfHandler(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops queued messages with the same what, so only one banner flip is ever pending.
            removeMessages(msg.what);
            BookShelfFragment fragment = fragmentRef.get();
            // The handler holds the fragment weakly; messages that arrive after the fragment is
            // gone are ignored.
            if (fragment == null) {
                return;
            }
            try {
                // While bannerHeader is null or global free is on, no flip is done and no new one
                // is scheduled, so the rotation stops until it is scheduled again.
                if (fragment.bannerHeader != null && !User.hasGlobalFree()) {
                    // 轮播切换
                    if (msg.what == 6425 && fragment.bannerSwitcher != null) {
                        String currentTag = (String) fragment.bannerSwitcher.getCurrentView().getTag();
                        if ("tag_0".equals(currentTag)) {
                            fragment.bannerSwitcher.setDisplayedChild(1);
                        } else if ("tag_1".equals(currentTag)) {
                            fragment.bannerSwitcher.setDisplayedChild(0);
                        }
                        fragment.scheduleBannerFlip();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class BatchMoveCallback implements DialogHelper.DialogResultListener {

        List<Integer> bookIds;

        boolean fromFeed;

        public BatchMoveCallback(List<Integer> bookIds, boolean fromFeed) {
            this.bookIds = bookIds;
            this.fromFeed = fromFeed;
        }

        @Override
        public void onOK(Bundle bundle) {
            // Group and batch deletes pass integer ids and no string id list.
            deleteBooks(bookIds, null, fromFeed);
        }

        @Override
        public void onCancel(Bundle bundle) {

        }
    }

    private class SingleBookCallback implements DialogHelper.DialogResultListener {

        private Book book;

        public SingleBookCallback(Book book) {
            this.book = book;
        }

        @Override
        public void onOK(Bundle bundle) {
            List<String> ids = new ArrayList<String>();
            ids.add(book.getBookID());
            // Single-book deletes pass only the string book id and false.
            deleteBooks(null, ids, false);
        }

        @Override
        public void onCancel(Bundle bundle) {

        }

    }

    private class MoveGroupListener implements DialogInterface.OnClickListener {

        private List<BookBag> groups = null;

        private List<String> bookIds;

        public MoveGroupListener(List<String> bookIds, List<BookBag> groups) {
            this.bookIds = bookIds;
            this.groups = groups;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes into groups, so the list order must match the order of the dialog
            // items.
            BookBag group = groups.get(which);
            // 分组id为-1时移入新分组
            if (group.getGroupId() == -1) {
                moveBooksToNewGroup((BookBag) null, bookIds);
            } else {
                moveBooksToGroup(bookIds, group.getGroupId());
            }
        }

    }

    private class GroupOptionListener implements DialogInterface.OnClickListener {

        List<Integer> groupIds = new ArrayList<Integer>();

        private BookBag group;

        public GroupOptionListener(BookBag group) {
            this.group = group;
            groupIds.add(group.getGroupId());
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Options are 0 open group, 1 delete group but keep its books, 2 delete group with its
            // books, 3 edit group.
            if (which == 0) {
                showGroup(group);
                reloadGroup(group);
            } else if (which == 1) {
                showInputDialog(getActivity(), "提示", "确认要删除"
                        + group.getGroupName() + "这个分组吗？不包括该分组里面的书籍",
                        new BatchMoveCallback(groupIds, false));
            } else if (which == 2) {
                // The boolean passed to BatchMoveCallback is true only for the option whose text
                // says the books are deleted too.
                showInputDialog(getActivity(), "提示", "确认要删除"
                        + group.getGroupName() + "这个分组吗？包括该分组里面的书籍",
                        new BatchMoveCallback(groupIds, true));
            } else if (which == 3) {
                editGroup(group);
            }
        }

    }

    private class BookOptionListener implements DialogInterface.OnClickListener {

        private Book book;

        View view;

        String[] options;

        public BookOptionListener(Book book, View view, String[] options) {
            this.book = book;
            this.view = view;
            this.options = options;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Options are matched by their label text, so these strings must equal the labels
            // shown in the dialog.
            String content = options[which];
            if ("阅读".equals(content)) {
                openBook(book, view);
            } else if ("查看详情".equals(content)) {
                // Only downloaded books have a detail page; imported books are just logged.
                if (book.isDownloadBook()) {
                    String bookId = book.getBookID();
                    if (StringUtil.isEmpty(bookId)) {
                        return;
                    }
                    // fromWhere has the form class name + "_e_" + title + "_" + type name + "_" +
                    // source.
                    String fromWhere = BookShelfFragment.class.getSimpleName() + "_e_" + book.getBookTitle()
                            + "_" + book.getBookType().name() + "_" + book.getBookFrom();
                    startActivity(BookDetailsActivity.createDetailIntent(getActivity(), bookId, book.getBookTitle(), fromWhere));
                } else {
                    Logger.d(tag, book.getBookTitle() + " is imported book");
                }
            } else if ("删除此书".equals(content)) {
                showInputDialog(getActivity(), "提示", "确认要删除"
                        + book.getBookTitle() + "这本书" + "吗？", new SingleBookCallback(
                        book));
            } else if ("分享".equals(content)) {
                bookShelfActivity.shareBook(book);
                bookShelfActivity.showShareDialog();
            } else if ("移动至其它分组".equals(content)) {
                List<String> bookIds = new ArrayList<String>();
                bookIds.add(book.getBookID());
                showMoveGroupDialog(bookIds);
            } else if ("加入养肥区".equals(content)) {
                addBookToFeed(book);
            }
        }

    }

}
