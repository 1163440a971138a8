/*
 * Holds the state of the bookshelf screen: views bound by id, injected book and group data-access
 * objects, the open book, the selected group and pending recommendation items. A static handler
 * keeps only a weak link to the fragment. Each time its message arrives, it swaps the two children
 * of the banner switcher and asks the fragment to schedule the next swap, so the rotation keeps
 * itself going. Two confirm-dialog callbacks turn an OK press into a call to deleteItems, one for
 * a list of group ids and one for a single book. Static helpers send a settings event, or a reload
 * event after a delay, through the app's message sender and task handler.
 */
package com.pelverix.fragment;

import common.GsonUtil;
import common.NetworkUtil;
import common.ToastUtil;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ads.RecommendItem;

import app.data.model.ErrorRecord;
import app.data.model.UploadManager;

import app.anim.FlipAnimator;
import app.anim.FlipListener;

import tracking.ActionType;

import dialog.ConfirmDialog;

import itemstate.ShelfItemState;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.task.TaskExecutor;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.imageview.CircleImageView;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.ActivityHelper;
import com.pelverix.activity.BookFeedListActivity;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.DataLineUploadActivity;
import com.pelverix.activity.FileBrowserActivity;
import com.pelverix.activity.FreeLimitActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.MyReadingRecordActivity;
import com.pelverix.activity.SignDetailActivity;
import com.pelverix.activity.TodayReadingActivity;
import com.pelverix.activity.UserCloudBookShelfCategoryActivity;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.refresh.PullToRefreshRecyclerView;
import com.pelverix.recycler.WrapRecyclerView;
import com.pelverix.base.BookShelfRelLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.db.BookDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookBag;
import com.pelverix.model.Book;
import com.pelverix.model.FreeReadConfig;
import com.pelverix.model.LandInfo;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.ShelfBanner;
import com.pelverix.nanohttpd.WifiUploadListener;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.service.SettingService;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.BookOpenAnimation;
import com.pelverix.util.AppUtils;
import com.pelverix.util.AdvertNavigator;
import com.pelverix.widget.BookShelfParallax2;

import in.srain.cube.views.ptr.PtrFrameLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import pl.droidsonroids.gif.GifImageView;

import roboguice.inject.InjectView;

/**
 * 书籍--我的书架
 */
public class BookShelfFragment  extends SuperFragment  implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,MainActivity.PageCallback,MainActivity.PageStateListener,
        PullToRefreshRecyclerView.OnRefreshListener,
        WrapRecyclerView.OnItemClickListener,
        WrapRecyclerView.OnItemLongClickListener,
        WifiUploadListener

{

    @InjectView(R.id.fg_book_shelf_reading_record)
    View readingRecordView;

    @InjectView(R.id.fg_book_shelf_select_all_item)
    TextView selectAllItem;

    @InjectView(R.id.fg_book_shelf_bottom_layout_edit)
    View bottomEditLayout;

    @InjectView(R.id.fg_book_shelf_parallax2)
    BookShelfParallax2 parallax2View;

    @InjectView(R.id.fg_book_shelf_left_top_ad)
    GifImageView leftTopAdView;

    CircleImageView avatarView;

    @InjectView(R.id.fg_book_shelf_top_m2_layout)
    View topM2Layout;

    @InjectView(R.id.fg_book_shelf_top_m1_layout)
    View topLayoutM1;

    ListView listView;

    @InjectView(R.id.fg_book_shelf_popup_window_bg)
    TextView popupBgText;

    View spacerView;

    /**
     * 最近阅读
     */
    ImageView anchorView;

    TextView headerTextView;

    /**
     * 今日必读
     */
    ImageView bgImage2;

    /**
     * 书封推荐位
     */
    ImageView coverRecommendIcon;

    private ShelfBanner banner;


    /**
     * volatile makes a write from one thread visible to reads on another. The same holds for
     * pendingItem, coverRecommendBook, shelfAdapter and currentGroup.
     */
    volatile Book currentBook;

    volatile RecommendItem pendingItem;

    volatile RecommendItem coverRecommendBook;

    View bannerHeader;

    private int editTextColor;

    @Inject
    BookDao bookDao;

    @Inject
    GroupDao groupDao;

    WrapRecyclerView recyclerView;

    @InjectView(R.id.fg_book_shelf_frame_layout)
    PtrFrameLayout ptrFrameLayout;

    @InjectView(R.id.fg_book_shelf_content_layout)
    BookShelfRelLayout contentLayout;

    @InjectView(R.id.fg_book_shelf_top_layout_edit)
    View editLayout;

    @InjectView(R.id.fg_book_shelf_record_imv)
    ImageView recordImage;

    @InjectView(R.id.fg_book_shelf_jump_sign)
    ImageView jumpSignView;

    @InjectView(R.id.fg_book_shelf_top_layout_all)
    ViewGroup topAllLayout;

    @InjectView(R.id.fg_book_shelf_delete)
    TextView deleteButton;

    @InjectView(R.id.fg_book_shelf_add_feed_iv)
    ImageView addFeedIcon;

    @InjectView(R.id.fg_book_shelf_move)
    TextView moveButton;

    /**
     * 编辑模式移入、完成
     */
    @InjectView(R.id.fg_book_shelf_finished)
    TextView finishedButton;

    /**
     * 标题
     */
    @InjectView(R.id.fg_book_shelf_top_title)
    TextView topTitleView;

    @InjectView(R.id.fg_book_shelf_sort_list)
    ImageView sortButton;

    @InjectView(R.id.fg_book_shelf_back_icon)
    ImageView backIcon;

    @InjectView(R.id.fg_book_shelf_message_center_layout)
    View messageCenterLayout;

    @InjectView(R.id.fg_book_shelf_soft_search)
    ImageView searchIcon;

    private volatile ShelfAdapter shelfAdapter = null;

    ActivityHelper activityHelper = null;

    boolean hasLoaded = false;

    BookOpenAnimation bookOpenAnimation = null;

    private int topBarHeight;

    private int bottomBarHeight;

    private BookBag defaultGroup;

    private volatile BookBag currentGroup;

    int initialTopPadding;

    View emptyView;

    private boolean adLoaded;

    /**
     * 轮流切换书架横幅中的两个视图
     */
    private static class ShelfHandler extends Handler {
        /**
         * A weak reference lets the fragment be collected while messages are still queued.
         * handleMessage therefore checks for null and does nothing once the fragment is gone.
         */
        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfHandler(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            // Drops any other queued messages with the same code, so at most one swap stays
            // pending. For example, if two messages with code 6425 were queued, handling the first
            // removes the second.
            removeMessages(message.what);
            BookShelfFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    // Acts only when the banner header and switcher exist, global free reading is
                    // off and the code is 6425. If any check fails, no next swap is scheduled and
                    // the rotation stops until something posts the message again.
                    if (fragment.bannerHeader != null && !FreeReadConfig.hasGlobalFree() && message.what == 6425 && fragment.bannerSwitcher != null) {
                        // The current child's tag decides the target: "tag_0" shows child 1 and
                        // "tag_1" shows child 0. Any other tag, including null, leaves the display
                        // as it is, but the next swap is still scheduled. A tag that is not a
                        // String throws ClassCastException, which the catch below absorbs.
                        String tag = (String) fragment.bannerSwitcher.getCurrentView().getTag();
                        if ("tag_0".equals(tag)) {
                            fragment.bannerSwitcher.setDisplayedChild(1);
                        } else if ("tag_1".equals(tag)) {
                            fragment.bannerSwitcher.setDisplayedChild(0);
                        }
                        // Re-arms the chain after each swap. Without this call the banner would
                        // switch only once.
                        fragment.scheduleNextSwitch();
                    }
                } catch (Exception e) {
                    // Any failure is printed and swallowed. Because scheduleNextSwitch sits inside
                    // the try, an exception ends the rotation chain.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Captures the group ids and the file flag when the dialog is built, then passes them to
     * deleteItems with no book ids. Cancelling does nothing.
     */
    private class DeleteGroupCallback implements ConfirmDialog.Callback {
        List<Integer> groupIds;
        boolean deleteFiles;

        @Override
        public void onOK(Bundle bundle) {
            BookShelfFragment.this.deleteItems(groupIds, null, deleteFiles);
        }

        @Override
        public void onCancel(Bundle bundle) {}

        public DeleteGroupCallback(List<Integer> groupIds, boolean deleteFiles) {
            this.groupIds = groupIds;
            this.deleteFiles = deleteFiles;
        }
    }

    private class DeleteBookCallback implements ConfirmDialog.Callback {
        private Book book;

        @Override
        public void onOK(Bundle bundle) {
            // Wraps the one book id in a list so it can use the same deleteItems path as bulk
            // deletes. It passes no group ids and false for the file flag.
            List<String> bookIds = new ArrayList<String>();
            bookIds.add(book.getBookID());
            BookShelfFragment.this.deleteItems(null, bookIds, false);
        }

        @Override
        public void onCancel(Bundle bundle) {}

        public DeleteBookCallback(Book book) {
            this.book = book;
        }
    }

    /**
     * The event goes to the location that SupperActivity resolves for this fragment class, with
     * SettingService's event code. The flag is carried as the text "true" or "false", not as a
     * boolean.
     */
    public static void sendSettingEvent(boolean to) {
        Event event = new Event(SupperActivity.findLocation(BookShelfFragment.class), SettingService.eventCodeH);
        event.setData(to ? "true" : "false");
        BaseApplication.getDefaultMessageSender().sendEvent(event);
    }


    /**
     * Returns at once. The reload event is sent later on the thread of TaskExecutor's shared
     * handler, after delayMillis milliseconds; a delay of 0 posts it to the end of that handler's
     * queue. Nothing cancels a posted reload, so calling this twice sends two reload events.
     */
    public static void postReloadDelayed(long delayMillis)
    {
        Handler handler=TaskExecutor.getTaskHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendReloadEvent();
            }
        },delayMillis);
    }









    @InjectView(R.id.fg_book_shelf_sort_name)
    TextView sortNameView;


}
