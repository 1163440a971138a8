package com.pelverix.fragment;
import common.DensityUtil;
import common.ToastUtil;
import common.DateUtil2;
import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import state.ShelfItemState;

import background.ShelfTask;
import dialog.DialogHelper;
import tracking.AppPage;
import tracking.StatUploader;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.AdapterItem;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.ReadingHelper;
import com.pelverix.adapter.BookGroupAdapter;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.pulltorefresh.PullToRefreshRecyclerView;
import com.pelverix.recyclerview.WrapRecyclerView;
import com.pelverix.base.BookShelfRelLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookBag;
import com.pelverix.model.User;
import com.pelverix.model.Book;
import com.pelverix.nanohttpd.ServerListener;
import com.pelverix.task.SortBookTask;
import com.pelverix.task.DeleteBookTask;
import com.pelverix.task.CreateBookGroupTask;
import com.pelverix.task.MoveBooksTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnimationUtil;
import com.pelverix.util.BookOpenAnimation;

import in.srain.cube.views.ptr.PtrFrameLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import pl.droidsonroids.gif.GifImageView;

import roboguice.inject.InjectView;

/**
 * 书架
 */
public class BookShelfFragment extends SuperFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, MainActivity.BackKeyHandler, MainActivity.TabPage
                , PullToRefreshRecyclerView.OnRefreshListener, WrapRecyclerView.OnItemClickListener,
                WrapRecyclerView.OnItemLongClickListener, ServerListener {

    /**
     * Message code for the banner flip handled by ShelfHandler.
     */
    private static final int MSG_TYPE_REFRESH_BANNER = 6425;

    /**
     * View tags of the two banner switcher pages, used to decide which page to show next.
     */
    private static final String TAG_FIRST = "tag_0";

    private static final String TAG_SECOND = "tag_1";

    @InjectView(R.id.fg_book_shelf_left_top_ad)
    GifImageView leftTopAdView;

    @InjectView(R.id.fg_book_shelf_top_m2_layout)
    View topM2Layout;

    @InjectView(R.id.fg_book_shelf_top_m1_layout)
    View topLayoutM1;

    ListView listView;

    /**
     * 下拉刷新控件
     */
    @InjectView(R.id.fg_book_shelf_frame_layout)
    PtrFrameLayout refreshLayout;

    @InjectView(R.id.fg_book_shelf_popup_window_bg)
    TextView popupBgText;

    View topBarLayout, emptyView;

    ImageView anchorView;

    TextView lastReadTextView, lastReadUpdateTextView, otherTextView;

    ImageView bgImage2;

    View lastReadUpdateLayout;

    volatile Book currentBook;

    View headerView;

    RecordImageRunnable recordTask;

    private ArgbEvaluator argbEvaluator;

    private int bannerIndex;

    WrapRecyclerView recyclerView;

    @Inject
    BookDao bookDao;

    @Inject
    GroupDao groupDao;

    @InjectView(R.id.fg_book_shelf_content_layout)
    BookShelfRelLayout contentLayout;

    @InjectView(R.id.fg_book_shelf_delete)
    TextView deleteButton;

    @InjectView(R.id.fg_book_shelf_top_title)
    TextView topTitleView;

    @InjectView(R.id.fg_book_shelf_sort_name)
    TextView sortNameView;

    @InjectView(R.id.fg_book_shelf_tips_read_point)
    TextView readPointTip;

    @InjectView(R.id.fg_book_shelf_soft_search)
    ImageView searchIcon;

    private volatile ShelfAdapter shelfAdapter = null;

    ReadingHelper bookShelfActivity = null;

    BookOpenAnimation bookBackground = null;

    private volatile boolean editMode;

    private volatile boolean feedRunning;

    private List<BookBag> groupList;

    private List<Book> bookList;

    /**
     * Groups are compared with this one by id to tell whether the root is shown.
     */
    private final BookBag defaultGroup;

    private volatile BookBag currentGroup;

    BookGroupAdapter groupAdapter;

    int bookCount;

    volatile String lastCoverUrl;

    /**
     * Holds the fragment weakly so a queued task does not keep it alive.
     */
    public static class RefreshShelfTask extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public RefreshShelfTask(BookShelfFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            fragmentRef.get().showNewYearTip();
        }
    }

    private class SingleBookCallback implements DialogHelper.DialogResultListener {

        private Book book;

        public SingleBookCallback(Book book) {
            this.book = book;
        }

        @Override
        public void onOK(Bundle dialogData) {
            List<String> bookIds = new ArrayList<String>();
            bookIds.add(book.getBookID());
            // A single-book delete passes ignoreDelete = false, while deletes confirmed from the
            // multi-select dialog pass true.
            deleteBooks(null, bookIds, false);
        }

        @Override
        public void onCancel(Bundle dialogData) {
        }
    }




























    private static class ShelfHandler extends Handler {
        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfHandler(BookShelfFragment fragment) {
            this.fragmentRef = new WeakReference<BookShelfFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Pending messages of the same type are dropped first, so only one banner flip chain
            // runs however often a flip is scheduled.
            removeMessages(msg.what);
            BookShelfFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                // No flipping while the banner header is missing or when global free access is on.
                // Returning here also ends the chain, because nothing is rescheduled.
                if (fragment.bannerHeader == null || User.hasGlobalFree()) {
                    return;
                }
                switch (msg.what) {
                case MSG_TYPE_REFRESH_BANNER:
                    if (fragment.bannerSwitcher == null) {
                        return;
                    }
                    View v = fragment.bannerSwitcher.getCurrentView();
                    String tag = (String) v.getTag();
                    // The two switcher pages are told apart by their view tags. A page with any
                    // other tag is not flipped, but the next flip is still scheduled.
                    if (TAG_FIRST.equals(tag)) {
                        // 显示第二页
                        fragment.bannerSwitcher.setDisplayedChild(1);
                    } else if (TAG_SECOND.equals(tag)) {
                        // 显示第一页
                        fragment.bannerSwitcher.setDisplayedChild(0);
                    }
                    fragment.scheduleBannerFlip();
                    break;
                default:
                    break;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
