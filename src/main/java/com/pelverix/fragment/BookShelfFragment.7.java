package com.pelverix.fragment;

import common.DensityUtil;
import common.FileUtil;
import common.StringUtil;
import common.ToastUtil;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import selection.ItemState;

import ads.RecommendItem;
import dialog.AlertDialogFactory;
import dialog.ResultDialog;
import taskqueue.ShelfTask;
import taskqueue.ShelfTaskManager;
import theme.ThemeManager;
import app.data.model.ErrorRecord;

import com.core.sdk.ui.adapter.AdapterData;
import com.core.sdk.ui.adapter.AdapterItem;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.PDFBrowseActivity;
import com.pelverix.activity.ReadingHelper;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.pulltorefresh.PullToRefreshRecyclerView;
import com.pelverix.recycler.WrapRecyclerView;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.User;
import com.pelverix.nanohttpd.ServerListener;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.LoadOpenBookBgTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.specialbook.SpecialBookTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.BookOpenAnimation;
import com.pelverix.util.ColorUtils;
import com.pelverix.util.PdfV2Util;
import com.pelverix.widget.BookShelfParallax;
import com.pelverix.widget.BookShelfParallax2;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class BookShelfFragment extends SuperFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        MainActivity.TabListener,MainActivity.PageListener,
        PullToRefreshRecyclerView.RefreshListener,
        WrapRecyclerView.ClickListener, WrapRecyclerView.LongClickListener,
        ServerListener
{

    @InjectView(R.id.fg_book_shelf_reading_record)
    View readingRecordView;

    @Inject
    BookDao bookDao;

    @Inject
    GroupDao groupDao;

    WrapRecyclerView recyclerView;


    @InjectView(R.id.fg_book_shelf_frame_layout)
    PtrFrameLayout refreshLayout;


    @InjectView(R.id.fg_book_shelf_select_all_item)
    TextView selectAllItem;

    @InjectView(R.id.fg_book_shelf_delete)
    TextView deleteButton;

    @InjectView(R.id.fg_book_shelf_move)
    TextView moveButton;

    @InjectView(R.id.fg_book_shelf_sort_list)
    ImageView sortButton;



    @InjectView(R.id.fg_book_shelf_tips_read_point)
    TextView readPointTip;

    @InjectView(R.id.fg_book_shelf_parallax)
    BookShelfParallax parallaxView;


    @InjectView(R.id.fg_book_shelf_parallax2)
    BookShelfParallax2 parallax2View;

    /**
     * Volatile because it is read from task callbacks as well as from UI handlers.
     */
    private volatile ShelfAdapter shelfAdapter = null;


    View emptyView,emptyView2;

    ReadingHelper bookShelfActivity = null;

    BookOpenAnimation bookBackground = null;

    ImageView anchorView;

    private int anchorX;

    private int anchorY;

    private volatile boolean clickDisabled;

    private Animator animatorIn;

    ImageView bgImage2;

    /**
     * Volatile, like the other flags here, because task callbacks and UI handlers read it.
     */
    private volatile boolean editMode;

    private volatile boolean feedRunning;

    private ViewSwitcher bannerSwitcher;

    RefreshShelfTask refreshTask;

    RecordImageRunnable recordTask;

    PopupWindow popupWindow;

    /**
     * Static, so the pixel size computed in getTopOffset is reused across fragment instances.
     */
    private static int sortBarOffset=0;

    private static int recordOffset=0;

    private static int marginPx=0;

    private volatile ViewGroup contentRoot;

    private int bannerPosition;

    private int bannerIndex;



    private final int bannerHeight;


    /**
     * Holds the fragment weakly so messages still queued do not keep a destroyed fragment alive. A
     * message that arrives after the fragment has been collected is ignored.
     */
    private static class ShelfHandler extends Handler{
        WeakReference<BookShelfFragment> fragmentRef;
        public ShelfHandler(BookShelfFragment fragment){
            fragmentRef=new WeakReference<BookShelfFragment>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            // Drops any other queued copy of this message, so only one flip cycle stays pending
            // however often it was posted.
            removeMessages(msg.what);
            BookShelfFragment fragment=fragmentRef.get();
            if(fragment==null){
                return;
            }
            try{

                // Only message 6425 flips the banner. The cycle ends, with no reschedule, once the
                // header is gone or the user has global free access.
                if(fragment.bannerHeader==null||User.hasGlobalFree()
                        ||msg.what!=6425){
                    return;
                }

                if(fragment.bannerSwitcher==null){
                    return;
                }

                // Toggles between the children tagged "tag_0" and "tag_1". Any other tag leaves
                // the banner as it is but still reschedules.
                String vTag=(String)fragment.bannerSwitcher.getCurrentView().getTag();
                if("tag_0".equals(vTag)){
                    fragment.bannerSwitcher.setDisplayedChild(1);
                }else if("tag_1".equals(vTag)){
                    fragment.bannerSwitcher.setDisplayedChild(0);
                }
                // Each flip posts the next one, so flipping goes on until one of the guards above
                // returns.
                fragment.scheduleBannerFlip();
            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }








    private List<BookBag> groupList;

    private List<Book> bookList;





    private class SingleBookCallback implements ResultDialog.DialogResultListener {

        private Book book;

        public SingleBookCallback(Book book){
            this.book=book;
        }
        @Override
        public void onOK(Bundle params) {
            List bookIDArray = new ArrayList<>();
            bookIDArray.add(book.getBookID());
            BookShelfFragment.this.deleteBooks(null, bookIDArray, false);

        }

        @Override
        public void onCancel(Bundle params) {

        }
    }

    private class BatchMoveCallback implements ResultDialog.DialogResultListener {

        List<Integer> bookIDArray;

        boolean fromFeed;

        public BatchMoveCallback(List<Integer> bookIDArray,boolean fromFeed){
            this.bookIDArray=bookIDArray;
            this.fromFeed=fromFeed;
        }
        @Override
        public void onOK(Bundle params) {
            BookShelfFragment.this.deleteBooks(bookIDArray, null,fromFeed);
        }

        @Override
        public void onCancel(Bundle params) {

        }
    }












    /**
     * Holds the fragment weakly so a task waiting in the queue does not keep the fragment alive.
     */
    public static class RecordImageRunnable extends ShelfTask{

        private WeakReference<BookShelfFragment> fragmentRef;

        public RecordImageRunnable(BookShelfFragment fragment){
            fragmentRef=new WeakReference<BookShelfFragment>(fragment);
        }
        @Override
        public void run() {
            View recordView=fragmentRef.get().readingRecordView.findViewById(R.id.fg_book_shelf_record_imv);
            fragmentRef.get().showRecordGuide(recordView);
        }
    }

    /**
     * Holds the fragment weakly so a task waiting in the queue does not keep the fragment alive.
     */
    public static class RefreshShelfTask extends ShelfTask{

        private WeakReference<BookShelfFragment> fragmentRef;

        public RefreshShelfTask(BookShelfFragment fragment){
            fragmentRef=new WeakReference<BookShelfFragment>(fragment);
        }
        @Override
        public void run() {
            fragmentRef.get().showNewYearTip();
        }
    }







}
