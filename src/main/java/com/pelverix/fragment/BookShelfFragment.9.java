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



}
