/*
 * Backs the book shelf screen, and its class answers clicks, long clicks, tab changes, back
 * presses, pull-to-refresh and Wi-Fi upload events. The nested helper classes call back into the
 * fragment that owns them. Two shelf tasks keep only a weak reference and skip their work once the
 * fragment is gone. A Handler flips between two banner views and asks the fragment to schedule the
 * next flip. The dialog listeners turn a user's choice into a call to moveBooks, showGroupDialog
 * or deleteBooks.
 */
package com.pelverix.fragment;

import ads.RecommendItem;
import ads.ShelfRecommendation;
import dialog.AlertDialogFactory;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import api.BookService;
import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.ReadingHelper;
import com.pelverix.adapter.BookGroupAdapter;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.BookShelfRelLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.db.BookDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.model.UploadConfig;
import com.pelverix.model.User;
import com.pelverix.nanohttpd.WifiUploadListener;
import com.pelverix.recycler.WrapRecyclerView;
import com.pelverix.refresh.PullToRefreshRecyclerView;
import com.pelverix.task.CreateBookGroupTask;
import com.pelverix.task.DeleteBookTask;
import com.pelverix.task.ImportBookTask;
import com.pelverix.task.online.OnlineBookInfoTask;
import com.pelverix.task.specialbook.BuildInBookLoadTask;
import com.pelverix.task.specialbook.SpecialBookHelper;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.AppUtils;
import common.DateUtil2;
import common.FileUtil;
import common.GsonUtil;
import common.StringUtil;
import common.ToastUtil;
import dialog.DialogHelper;
import runner.ShelfTask;
import app.data.model.UploadManager;
import tracking.ActionType;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.InjectView;

/**
 * One object registers for every listener interface below, so any of these callbacks can reach the
 * shared shelf state held in its fields.
 */
public class BookShelfFragment extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        MainActivity.TabChangeListener, MainActivity.BackKeyListener, PullToRefreshRecyclerView.RefreshListener, WrapRecyclerView.ItemClickListener,
        WrapRecyclerView.ItemLongClickListener, WifiUploadListener {

    ListView listView;
    View emptyView;
    ImageView bgImage2;
    TextView popupOkView;
    ImageView coverRecommendIcon;
    TextView otherTextView;
    /**
     * Marked volatile, so a write made on one thread is seen by reads on another; the same holds
     * for shelfAdapter, feedRunning and currentGroup.
     */
    volatile Book currentBook;
    View emptyView2;
    private int savedPosition;
    private int savedOffset;
    @Inject
    BookDao bookDao;
    @Inject
    GroupDao groupDao;
    WrapRecyclerView recyclerView;
    @InjectView(R.id.fg_book_shelf_frame_layout)
    PtrFrameLayout refreshLayout;
    @InjectView(R.id.fg_book_shelf_content_layout)
    BookShelfRelLayout contentLayout;
    @InjectView(R.id.fg_book_shelf_top_layout_normal)
    View topNormalLayout;
    @InjectView(R.id.fg_book_shelf_record_imv)
    ImageView recordImage;
    @InjectView(R.id.fg_book_shelf_delete)
    TextView deleteButton;
    @InjectView(R.id.fg_book_shelf_top_title)
    TextView topTitleView;
    @InjectView(R.id.fg_book_shelf_soft_search)
    ImageView searchIcon;
    private volatile ShelfAdapter shelfAdapter = null;
    ReadingHelper bookShelfActivity = null;
    private volatile boolean feedRunning;
    private List<BookBag> groupList;
    private List<Book> bookList;
    private BookBag sllGroup;
    private volatile BookBag currentGroup;
    BookGroupAdapter sllAdapter;
    int bookCount;

    /**
     * Runs as a ShelfTask and shows the record guide anchored on the record image found inside
     * readingRecordView.
     */
    public static class RecordImageRunnable extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public RecordImageRunnable(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            // The weak reference lets the fragment be collected while this task is still pending;
            // in that case run does nothing.
            BookShelfFragment shelfFragment = fragmentRef.get();
            if (shelfFragment == null) {
                return;
            }
            View recordImageView = shelfFragment.readingRecordView.findViewById(R.id.fg_book_shelf_record_imv);
            shelfFragment.showRecordGuide(recordImageView);
        }

    }

    /**
     * Shows the new-year tip through the fragment, with the same weak-reference guard as
     * RecordImageRunnable.
     */
    public static class NewYearTipRunnable extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public NewYearTipRunnable(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            BookShelfFragment shelfFragment = fragmentRef.get();
            if (shelfFragment == null) {
                return;
            }
            shelfFragment.showNewYearTip();
        }
    }

    /**
     * Handles a pick in the group choice dialog. The groups list must be in the same order as the
     * dialog items, because which is used directly as an index.
     */
    private class GroupChoiceListener implements DialogInterface.OnClickListener {
        private List<BookBag> groups = null;
        private List<String> bookIds;

        public GroupChoiceListener(List<String> bookIds, List<BookBag> groups) {
            this.bookIds = bookIds;
            this.groups = groups;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            BookBag group = groups.get(which);
            // A group id of -1 marks the entry that creates a new group. Choosing it opens
            // showGroupDialog with a null group and the same book IDs, so no books move yet.
            if (group.getGroupId() == -1) {
                showGroupDialog((BookBag) null, bookIds);
            } else {
                // For any other group, for example id 3, every book in bookIds moves to group 3.
                moveBooks(bookIds, group.getGroupId());
            }

        }
    }





    /**
     * Static, so every BookShelfFragment instance reads and writes the same map. Volatile applies
     * only to the map reference, not to the entries inside it.
     */
    private static volatile Map<String, BookGroupInfo> onlineBookInfoMap = new HashMap<String, BookGroupInfo>();


    private Map<String, AtomicLong> loadCounts;




    private AtomicBoolean builtInLoading;










    /**
     * Static with a weak reference, so queued messages do not keep a destroyed fragment alive.
     */
    private static class ShelfHandler extends Handler {
        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfHandler(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<BookShelfFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops any other queued messages with the same what. Duplicates sent before this one
            // runs then cause only this single flip.
            super.removeMessages(msg.what);
            BookShelfFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    // Returns without rescheduling when there is no banner header or when
                    // User.hasGlobalFree() is true. Flipping then stops until something sends the
                    // message again.
                    if (fragment.bannerHeader == null || User.hasGlobalFree()) {
                        return;
                    }
                    // 6425: switch between the two banner views
                    if (msg.what == 6425 && fragment.bannerSwitcher != null) {
                        View view = fragment.bannerSwitcher.getCurrentView();
                        String viewTag = (String) view.getTag();
                        // The two views are told apart by their tag. If the tag is neither value,
                        // nothing flips, but the next flip is still scheduled. A tag that is not a
                        // String throws ClassCastException, which the catch below logs.
                        if ("tag_0".equals(viewTag)) {
                            fragment.bannerSwitcher.setDisplayedChild(1);
                        } else if ("tag_1".equals(viewTag)) {
                            fragment.bannerSwitcher.setDisplayedChild(0);
                        }
                        fragment.scheduleBannerFlip();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }



    /**
     * Confirm callback for deleting one book. It wraps the book's string ID in a one-element list
     * for deleteBooks.
     */
    private class SingleBookCallback implements DialogHelper.DialogResultListener {
        private Book book;

        public SingleBookCallback(Book book) {
            this.book = book;
        }

        @Override
        public void onOK(Bundle bundle) {
            List<String> bookIds = new ArrayList<>();
            bookIds.add(book.getBookID());
            // Passes the IDs as the second argument with a null integer list and fromFeed false.
            // BatchMoveCallback uses the opposite arrangement.
            deleteBooks(null, bookIds, false);
        }

        @Override
        public void onCancel(Bundle bundle) {

        }
    }

    /**
     * Keeps an integer list and a fromFeed flag until the user confirms. Cancelling does nothing.
     */
    private class BatchMoveCallback implements DialogHelper.DialogResultListener {

        List<Integer> bookIds;
        boolean fromFeed;

        public BatchMoveCallback(List<Integer> bookIds, boolean from) {
            this.bookIds = bookIds;
            this.fromFeed = from;
        }

        @Override
        public void onOK(Bundle bundle) {
            // Passes the integer list as the first argument, with null in place of string IDs.
            deleteBooks(this.bookIds, null, this.fromFeed);
        }

        @Override
        public void onCancel(Bundle bundle) {

        }
    }


}
