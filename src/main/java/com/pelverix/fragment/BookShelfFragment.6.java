package com.pelverix.fragment;
import ads.RecommendItem;
import dialog.AlertDialogFactory;
import common.FileUtil;
import common.StringUtil;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import shelf.ShelfItemState;

import advert.AdParams;
import dialog.ConfirmDialog;
import app.data.model.ErrorRecord;
import app.data.model.UploadManager;
import tasks.ShelfTask;
import tracking.ActionType;
import tracking.AppPage;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.HotActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.refresh.PullToRefreshRecyclerView;
import com.pelverix.recycler.WrapRecyclerView;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookBag;
import com.pelverix.model.CityChannel;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.model.LandInfo;
import com.pelverix.model.BookExtraInfo;
import com.pelverix.model.User;
import com.pelverix.model.Book;
import com.pelverix.nanohttpd.OnRequestListener;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AppUtils;
import com.pelverix.util.AdvertNavigator;
import com.pelverix.widget.BookShelfParallax;
import com.pelverix.widget.BookShelfParallax2;

import in.srain.cube.views.ptr.PtrFrameLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class BookShelfFragment extends SuperFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, MainActivity.OnTabChangedListener,
		MainActivity.OnBackKeyListener,PullToRefreshRecyclerView.OnRefreshListener,
        WrapRecyclerView.OnItemClickListener,WrapRecyclerView.OnScrollListener,OnRequestListener {
	@InjectView(R.id.fg_book_shelf_parallax)
	BookShelfParallax parallaxView;

	@InjectView(R.id.fg_book_shelf_parallax2)
	BookShelfParallax2 parallax2View;
	
	View emptyView;
	View bannerView;
	View headerView;

	ImageView anchorView;
	TextView lastReadTextView;
	View lastReadUpdateLayout;
	TextView lastReadUpdateTextView;

	ImageView bgImage2;
	TextView popupOkView;

	ImageView coverRecommendIcon;
	TextView otherTextView;

	volatile Book currentBook;

	volatile RecommendItem pendingItem;
	volatile RecommendItem coverRecommendBook;

	private volatile ViewGroup contentRoot;

	@InjectView(R.id.fg_book_shelf_frame_layout)
	PtrFrameLayout refreshLayout;

    WrapRecyclerView recyclerView;

    @InjectView(R.id.fg_book_shelf_top_layout_edit)
    View editLayout;
    
    @InjectView(R.id.fg_book_shelf_record_imv)
    ImageView recordImage;

    @InjectView(R.id.fg_book_shelf_move)
    TextView moveButton;
    
    @InjectView(R.id.fg_book_shelf_top_title)
    TextView topTitleView;
    
    @InjectView(R.id.fg_book_shelf_sort_flag)
    ImageView sortFlagImageView;
    
    @InjectView(R.id.fg_book_shelf_soft_search)
    ImageView searchIcon;

    @Inject
    GroupDao groupDao;
    
    private volatile ShelfAdapter shelfAdapter = null;
    
    View bannerHeader;
    
    View emptyView2;
    
    private final int initialTopPadding;
    
    /**
     * Holds the position of the last opened book, or -1 after any other click.
     */
    private volatile int refreshCount;
    
    private volatile boolean clickDisabled;
    
    private volatile boolean editMode;

	int bookCount;

	/**
	 * Last cover URL loaded into the last-read image. It is null after an imported book, which
	 * forces the next reload.
	 */
	volatile String lastCoverUrl;
	
	/**
	 * Posts banner flips on the handler's thread. It holds the fragment weakly so queued messages
	 * don't keep it alive. Once the fragment is collected, messages are ignored.
	 */
	private static class ShelfHandler extends Handler {

		WeakReference<BookShelfFragment> fragmentRef;

		public ShelfHandler(BookShelfFragment fragment) {
			fragmentRef = new WeakReference<BookShelfFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// Drop any other queued messages with the same what, so only one flip chain is ever
			// pending; each handled flip posts the next one through scheduleBannerFlip().
			removeMessages(msg.what);
			BookShelfFragment fragment = fragmentRef.get();
			if (fragment != null) {
				try {
					if (fragment.bannerHeader != null) {
						// While the user has global free access no flip happens and nothing is
						// rescheduled, so the flip chain stops here.
						if (!User.hasGlobalFree()) {
							if (msg.what == 6425) {
								if (fragment.bannerSwitcher != null) {
									// Flip the banner between its two pages, then schedule the next flip
									String tag = (String) fragment.bannerSwitcher.getCurrentView().getTag();
									// A current tag other than "tag_0" or "tag_1" leaves the page
									// unchanged, but the next flip is still scheduled.
									if ("tag_0".equals(tag)) {
										fragment.bannerSwitcher.setDisplayedChild(1);
									} else if ("tag_1".equals(tag)) {
										fragment.bannerSwitcher.setDisplayedChild(0);
									}
									fragment.scheduleBannerFlip();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Shows the reading-record guide anchored on the record image inside readingRecordView. The
     * fragment is held weakly.
     */
    public static class RecordImageRunnable extends ShelfTask{

    	private WeakReference<BookShelfFragment> fragmentRef;

    	public RecordImageRunnable(BookShelfFragment fragment){
    		super();
    		this.fragmentRef=new WeakReference<BookShelfFragment>(fragment);
    	}
    	
    	@Override
    	public void run(){
			View view=fragmentRef.get().readingRecordView.findViewById(R.id.fg_book_shelf_record_imv);
    		fragmentRef.get().showRecordGuide(view);
    	}
    	
    }
    
    /**
     * Deletes one book on confirm by passing its ID in the second list, with null for the first
     * list and fromFeed false.
     */
    private class SingleBookCallback implements ConfirmDialog.DialogResultListener {

		private Book book;

		@Override
		public void onCancel(Bundle bundle) {
		}

		@Override
		public void onOK(Bundle bundle) {
			List<String> groupIds = new ArrayList<String>();
			groupIds.add(book.getBookID());
            deleteBooks(null, groupIds, false);
        }

		public SingleBookCallback(Book book) {
			this.book = book;
		}
	}

    /**
     * Deletes on confirm by the integer IDs in the first list, with null for the second. fromFeed
     * is passed through unchanged.
     */
    private class BatchMoveCallback implements ConfirmDialog.DialogResultListener {

        List<Integer> bookIds;
        boolean fromFeed;

        @Override
        public void onCancel(Bundle bundle) {
        }

        @Override
        public void onOK(Bundle bundle) {
            deleteBooks(this.bookIds, null, fromFeed);
        }

        public BatchMoveCallback(List<Integer> bookIds, boolean fromFeed) {
            this.bookIds = bookIds;
            this.fromFeed = fromFeed;
        }
    }



	










}
