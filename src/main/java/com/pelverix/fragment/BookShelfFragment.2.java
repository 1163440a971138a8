package com.pelverix.fragment;

import ads.RecommendItem;
import common.FileUtil;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dialog.ConfirmDialog.DialogResultListener;
import app.data.model.UploadManager;
import state.SelectState;
import tasks.ShelfTask;
import com.core.sdk.core.Event;
import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.imageview.CircleImageView;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.CartoonReadingActivity;
import com.pelverix.activity.CartoonReadingH5Activity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.ReadingHelper;
import com.pelverix.adapter.BookGroupAdapter;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.ah1.PullToRefreshRecyclerView;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.BookShelfRelLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookFeed;
import com.pelverix.model.User;
import com.pelverix.nanohttpd.UploadListener;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookFeedAllListTask;
import com.pelverix.task.FetchBookBagTask;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.LoadOpenBookBgTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.AppUtils;
import com.pelverix.util.BookOpenAnimation;
import com.pelverix.util.ViewUtil;
import com.pelverix.widget.BookShelfParallax;
import com.pelverix.widget.BookShelfParallax2;

import tracking.ActionType;
import tracking.AppPage;

import in.srain.cube.views.ptr.PtrFrameLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import pl.droidsonroids.gif.GifImageView;

import roboguice.inject.InjectView;

public class BookShelfFragment extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener, MainActivity.TabChangeListener, MainActivity.BackKeyListener, PullToRefreshRecyclerView.RefreshListener, WrapRecyclerView.ScrollListener, WrapRecyclerView.ItemLongClickListener, UploadListener {

    /**
     * Holds the fragment through a weak reference so queued banner messages do not keep a
     * destroyed fragment alive. Flips happen only while the banner header exists and the user has
     * no global free access.
     */
    private static class ShelfHandler extends Handler {
        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfHandler(BookShelfFragment bookShelfFragment) {
            this.fragmentRef = new WeakReference<BookShelfFragment>(bookShelfFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Clears any other pending message with the same what, so only one banner flip is ever
            // queued even when flips are scheduled more than once.
            removeMessages(msg.what);
            BookShelfFragment bookShelfFragment = null;
            if ((bookShelfFragment = fragmentRef.get()) != null) {
                try {
                    if (bookShelfFragment.bannerHeader != null) {
                        boolean hasGlobalFree = User.hasGlobalFree();
                        if (!hasGlobalFree) {
                            // 6425: switch the banner to its other child and schedule the next switch
                            if (msg.what == 6425 && bookShelfFragment.bannerSwitcher != null) {
                                ViewSwitcher bannerSwitcher = bookShelfFragment.bannerSwitcher;
                                String oldTag = (String) bannerSwitcher.getCurrentView().getTag();
                                if ("tag_0".equals(oldTag)) {
                                    bannerSwitcher.setDisplayedChild(1);
                                } else if ("tag_1".equals(oldTag)) {
                                    bannerSwitcher.setDisplayedChild(0);
                                }
                                // The next flip is scheduled even when the current view's tag is
                                // neither tag_0 nor tag_1, so the cycle keeps running.
                                bookShelfFragment.scheduleBannerFlip();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @InjectView(R.id.fg_book_shelf_bottom_layout_edit)
    View bottomEditLayout;

    ReadingHelper bookShelfActivity = null;

    @Inject
    BookDao bookDao;

    @InjectView(R.id.fg_book_shelf_parallax)
    BookShelfParallax parallaxView;

    @InjectView(R.id.fg_book_shelf_parallax2)
    BookShelfParallax2 parallax2View;

    @InjectView(R.id.fg_book_shelf_left_top_ad)
    GifImageView leftTopAdView;

    CircleImageView avatarView;

    @InjectView(R.id.fg_book_shelf_top_m2_layout)
    View topM2Layout;

    ListView listView;

    ImageView anchorView;

    ImageView bgImage2;

    BookOpenAnimation bookBackground = null;

    TextView otherTextView;

    @Inject
    GroupDao groupDao;

    WrapRecyclerView recyclerView;

    volatile RecommendItem pendingItem;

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

    @InjectView(R.id.fg_book_shelf_move)
    TextView moveButton;

    @InjectView(R.id.fg_book_shelf_finished)
    TextView finishedButton;

    @InjectView(R.id.fg_book_shelf_top_title)
    TextView topTitleView;

    @InjectView(R.id.fg_book_shelf_sort_name)
    TextView sortNameView;

    @InjectView(R.id.fg_book_shelf_sort_list)
    ImageView sortButton;

    @InjectView(R.id.fg_book_shelf_message_center_layout)
    View messageCenterLayout;

    @InjectView(R.id.fg_book_shelf_tips_read_point)
    TextView readPointTip;

    private volatile int refreshCount;

    private volatile boolean clickDisabled;

    private volatile boolean editMode;

    private List<BookBag> groupList;

    private final BookBag defaultGroup;

    private volatile BookBag currentGroup;

    BookGroupAdapter groupAdapter;

    private volatile ShelfAdapter shelfAdapter = null;

    private volatile ViewGroup contentRoot;

    int bookCount;

    View bannerView;

    /**
     * Finds the reading-record image inside readingRecordView and shows the guide anchored on it.
     */
    public static class RecordGuideTask extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public RecordGuideTask(BookShelfFragment bookShelfFragment) {
            this.fragmentRef = new WeakReference<BookShelfFragment>(bookShelfFragment);
        }

        @Override
        public void run() {
            View view = fragmentRef.get().readingRecordView.findViewById(R.id.fg_book_shelf_record_imv);
            fragmentRef.get().showRecordGuide(view);
        }
    }


    /**
     * Shows the new-year tip on the fragment it holds weakly.
     */
    public static class RefreshShelfTask extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public RefreshShelfTask(BookShelfFragment bookShelfFragment) {
            this.fragmentRef = new WeakReference<BookShelfFragment>(bookShelfFragment);
        }

        @Override
        public void run() {
            BookShelfFragment bookShelfFragment = fragmentRef.get();
            bookShelfFragment.showNewYearTip();
        }
    }

    RefreshShelfTask refreshTask;















    /**
     * Confirming deletes this one book by its string id, with fromFeed false. Cancel does nothing.
     */
    private class SingleBookCallback implements DialogResultListener {
        private Book book;

        public SingleBookCallback(Book book) {
            this.book = book;
        }

        @Override
        public void onOK(Bundle data) {
            List<String> bookIDList = new ArrayList<String>();
            bookIDList.add(book.getBookID());
            deleteBooks(null, bookIDList, false);
        }

        @Override
        public void onCancel(Bundle data) {

        }
    }

    /**
     * Confirming calls deleteBooks with the integer ids and the fromFeed flag given here. Cancel
     * does nothing.
     */
    private class BatchMoveCallback implements DialogResultListener {
        List<Integer> bookIds;
        boolean fromFeed;

        public BatchMoveCallback(List<Integer> bookIds, boolean fromFeed) {
            this.bookIds = bookIds;
            this.fromFeed = fromFeed;
        }

        @Override
        public void onCancel(Bundle data) {

        }

        @Override
        public void onOK(Bundle data) {
            deleteBooks(bookIds, null, fromFeed);
        }
    }

}
