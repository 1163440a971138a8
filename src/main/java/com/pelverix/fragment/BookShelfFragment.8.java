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


    TextView lastReadUpdateTextView;

    private volatile boolean isBannerLoading;

    private final AtomicInteger bannerLoadCounter;




    private volatile int refreshCount;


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











    private volatile boolean feedRunning;












}
