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

	/**
	 * Adds a transparent spacer as tall as the tab bar, so the last shelf row can scroll clear of
	 * it. The host must be a MainActivity. The spacer is created once and reused.
	 */
	private void addFooter(){
        int footerHeight = ((MainActivity) getActivity()).getTabBarHeight();
        if(emptyView == null){
            emptyView = new View(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, footerHeight);
            emptyView.setLayoutParams(params);
            emptyView.setBackgroundColor(Color.parseColor("#00000000"));
        }
        recyclerView.addFooterView(emptyView);
    }

    private void removeHeader(){
        if(headerView != null){
            recyclerView.removeHeaderView(headerView);
        }
    }

	/**
	 * Removes the header first so it is never attached twice. The header is inflated and wired
	 * only once, then re-added.
	 */
	private void addHeader() {
        removeHeader();
		if (headerView == null) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.layout_book_shelf_header, recyclerView, false);

			View headerStatusLayout = view
					.findViewById(R.id.layout_book_shelf_header_status_bar);
			// The status-bar spacer takes the top offset only when full screen is supported.
			// Otherwise it collapses to 0.
			if (AppUtils.isFullScreenSupported()) {
				setViewHeight(headerStatusLayout, getTopOffset());
			} else {
				setViewHeight(headerStatusLayout, 0);
			}

			anchorView = (ImageView) view
					.findViewById(R.id.layout_book_shelf_header_last_read_iv);
			anchorView.setOnClickListener(this);
			anchorView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (currentBook == null) {
						return false;
					}
					AlertDialogFactory.Builder builder = AlertDialogFactory.Builder.create(getActivity());
					// The "DEFAULT" entry is the add-book tile: long press is consumed but no menu
					// is shown.
					if (currentBook.getBookID().equals("DEFAULT")) {
						return true;
					}
					builder.setTitle(currentBook.getBookTitle());
					// The same array goes to BookOptionListener, so labels and their order must
					// stay in step with it. Non-download books get only read and delete. Cartoon
					// books never get share. "加入养肥区" needs a feedable book, a read record and
					// stored extra info.
					String[] items = new String[] { "阅读", "查看详情", "删除此书" };
					if (currentBook.isDownloadBook()) {

						if (currentBook.isCartoonBook()) {
							if (currentBook.isFeedAble() && ReadRecordAllListLoadTask.getRecordByBookId(currentBook.getBookID()) != null) {
								BookExtraInfo extraInfo = BookExtraInfoDao.getBookExtraInfo(currentBook.getBookID());
								if (extraInfo != null) {
									items = new String[] { "阅读", "查看详情", "删除此书", "加入养肥区" };
								}
							}
						} else {
							if (currentBook.isFeedAble() && ReadRecordAllListLoadTask.getRecordByBookId(currentBook.getBookID()) != null) {
								BookExtraInfo extraInfo = BookExtraInfoDao.getBookExtraInfo(currentBook.getBookID());
								if (extraInfo != null) {
									items = new String[] { "阅读", "查看详情", "删除此书", "加入养肥区", "分享" };
								} else {
									items = new String[] { "阅读", "查看详情", "删除此书", "分享" };
								}
							} else {
								items = new String[] { "阅读", "查看详情", "删除此书", "分享" };
							}
						}
					} else {
						items = new String[] { "阅读", "删除此书" };
					}
					builder.setItems(items,
							new BookOptionListener(currentBook, v, items));
					builder.setNegativeButton("取消", null);
					builder.show();
					return true;
				}
			});
			lastReadTextView = (TextView) view.findViewById(R.id.layout_book_shelf_header_last_read_tv);
			lastReadUpdateLayout = view.findViewById(R.id.layout_book_shelf_header_last_read_update_layout);
			lastReadUpdateTextView = (TextView) view.findViewById(R.id.layout_book_shelf_header_last_read_update_tv);

			bgImage2 = (ImageView) view.findViewById(R.id.layout_book_shelf_header_ji_ri_bi_du_iv);
			bgImage2.setOnClickListener(this);

			popupOkView = (TextView) view.findViewById(R.id.layout_book_shelf_header_ji_ri_bi_du_tv);

			coverRecommendIcon = (ImageView) view.findViewById(R.id.layout_book_shelf_header_other_iv);
			coverRecommendIcon.setOnClickListener(this);

			otherTextView = (TextView) view.findViewById(R.id.layout_book_shelf_header_other_tv);

			headerView = view;
            // One-shot listener: it removes itself on the first pass and reads sizes only after
            // layout. Example: hide height 300 with multiplier 0.5 gives a pull limit of 600.
            // Returning false cancels this frame, so the next frame draws with the new values.
            headerView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            try {
                                headerView.getViewTreeObserver().removeOnPreDrawListener(this);
                                View contentViewL = headerView.findViewById(R.id.layout_book_shelf_header_content_layout);
                                parallax2View.setStartTop(contentViewL.getBottom());
                                int limitHeight = (int) (parallaxView.getHideHeight() / parallaxView.getParallaxMultiplier());
                                refreshLayout.setPullMaxHeight(limitHeight);
                                // bookCount holds the header height in pixels, not a number of
                                // books.
                                bookCount = headerView.getHeight();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
		}
		recyclerView.addHeaderView(headerView);
	}
	
	private void refreshLastRead(Book book) {
		this.currentBook = book;
		if (book == null) {
			anchorView.setImageResource(R.drawable.bs_zhan_wei_last_read);
			lastReadUpdateLayout.setVisibility(View.GONE);
			this.lastReadTextView.setText("暂无阅读记录");
			// The view event for this button is queued only while its key is unmarked, and the key
			// is marked right after.
			String prefixKey = ActionType.view.name() + "_逛逛书城_button";
			if (!isBookMarked(prefixKey)) {
				Object beh = createBehaviorEvent(ActionType.view, null, "逛逛书城_button");
				UploadManager.addToDB(beh);
				markBookPending(prefixKey);
			}
		} else {
			if (book.isImportedBook()) {
				setCoverByType(book, anchorView);
				// Imported books use a local placeholder. Clearing the URL makes the next online
				// book load its cover again.
				this.lastCoverUrl = null;
			} else {
				String cover = currentBook.getGenericBookCoverURL();
				// Reload only when the cover URL changes, compared ignoring case, so repeated
				// refreshes don't reload the same image.
				if (StringUtil.isEmpty(lastCoverUrl) || !lastCoverUrl.equalsIgnoreCase(cover)) {
					ImageLoaderUtil.loadImage(cover, book, anchorView);
					this.lastCoverUrl = cover;
				}
			}
			int updateCount = 0;
			this.lastReadTextView.setText("最近阅读");

			boolean chapterUpdate = false;
			if (hasChapterUpdate(book)) {
				BookGroupInfo info = getOnlineBookInfo(book.getBookID());
				if (info != null) {
					BookExtraInfo extraInfo = BookExtraInfoDao.getBookExtraInfo(book.getBookID());
					if (extraInfo != null) {
						// New chapters are the online count minus the stored count. For example,
						// 120 − 115 shows "5". Zero or a negative result hides the badge.
						updateCount = info.getLastChapterCount() - extraInfo.getChapterCount();
						if (updateCount > 0) {
							chapterUpdate = true;
						}
					}
				}
			}
			if (chapterUpdate) {
				String updateCountStr = String.valueOf(updateCount);
				// Counts of 100 or more show "..." instead, for example 150 → "...".
				updateCountStr = updateCount >= 100 ? "..." : updateCountStr;
				this.lastReadUpdateTextView.setText(updateCountStr);
			}
			lastReadUpdateLayout.setVisibility(chapterUpdate ? View.VISIBLE : View.GONE);
		}
	}

	private void refreshTodayBanner(RecommendItem tip) {
		this.popupOkView.setText("今日必读");
		// A null tip shows the placeholder but leaves the previous pendingItem in place.
		if (tip == null) {
			this.bgImage2.setImageResource(R.drawable.bs_zhan_wei_ji_ri_bi_du);
		} else {
			this.pendingItem = tip;
			String imageUrl = AdParams.wrapUrl(tip.getImageUrl());
			ImageLoaderUtil.loadImage(imageUrl, bgImage2);
			AppUtils.recordEvent("Shelf_Today_PV");
		}
	}

	/**
	 * "DEFAULT" returns early with the add-book image. PDF and PDFV2 share one cover. Any other
	 * type falls back to the folder image.
	 */
	private void setCoverByType(Book book, ImageView imageView) {
		if ("DEFAULT".equals(book.getBookID())) {
			imageView.setImageResource(R.drawable.bookshelf__add_book_view_bg);
			return;
		} else if (book.getBookType() == Book.BookType.TXT) {
			imageView.setImageResource(R.drawable.cover_default_txt);
		} else if (book.getBookType() == Book.BookType.EPUB) {
			imageView.setImageResource(R.drawable.cover_default_epub);
		} else if (book.getBookType() == Book.BookType.PDF) {
			imageView.setImageResource(R.drawable.cover_default_pdf);
		} else if (book.getBookType() == Book.BookType.PDFV2) {
			imageView.setImageResource(R.drawable.cover_default_pdf);
		} else if (book.getBookType() == Book.BookType.ONLINE) {
			imageView.setImageResource(R.drawable.ic_book_default);
		} else if (book.getBookType() == Book.BookType.EBK2) {
			imageView.setImageResource(R.drawable.cover_default_ebk2);
		} else if (book.getBookType() == Book.BookType.UMD) {
			imageView.setImageResource(R.drawable.cover_default_umd);
		} else {
			imageView.setImageResource(R.drawable.bookfolder);
		}
	}

	/**
	 * A null item is replaced by the built free-today tip with the placeholder icon. An empty
	 * title shows "今日免费". The view event is queued and recorded on every call.
	 */
	private void refreshRecommendBanner(RecommendItem item) {
		if (item == null) {
			item = buildFreeTodayTip();
			this.coverRecommendIcon.setImageResource(R.drawable.bs_zhan_wei_free);
		} else {
			ImageLoaderUtil.loadImage(AdParams.wrapUrl(item.getImageUrl()),
					coverRecommendIcon);
		}
		this.coverRecommendBook = item;
		String title = item.getTitle();
		if (StringUtil.isEmpty(title)) {
			title = "今日免费";
		}
		this.otherTextView.setText(title);

		Object obj = this.createBehaviorEvent(ActionType.view, item, "书封推荐位_button");
		UploadManager.addToDB(obj);
		AppUtils.recordEvent("Shelf_Cover_Rec_PV", title);
	}

	@Override
	public void onRefresh() {
	}

    /**
     * Ignored while clicks are disabled or the position is outside the adapter. refreshCount is
     * reset to -1 and set to the position only when a real book opens.
     */
    @Override
    public void onItemClick(View view, int position) {
        if(clickDisabled){
            return;
        }
        if(position < 0 || position >= shelfAdapter.getItemCount()){
            return;
        }
        refreshCount = -1;
        if(editMode){
            ShelfItemState itemState = (ShelfItemState) shelfAdapter.getItem(position).getState();
            itemState.setChecked(!itemState.isChecked());
            // Only the toggled item is redrawn, then the delete button is updated for the new
            // selection.
            refreshItemRange(position,1,"onItemClick");
            refreshDeleteButton();
        }else{
            Book book = null;
            boolean doOpen = false;
            if(shelfAdapter.getItem(position).getData() instanceof Book){
                book = (Book) shelfAdapter.getItem(position).getData();
                doOpen = true;
                String promotion = GetBookShelfBannerTask.getBannerTag(book.getBookID());
                if (StringUtil.isNotEmpty(promotion)) {
                    AppUtils.recordEvent("Shelf_Discounts_Click", promotion + "《" + book.getBookTitle() + "》");
                }
            }else if(shelfAdapter.getItem(position).getData() instanceof BookBag){
                BookBag groupBook = (BookBag) shelfAdapter.getItem(position).getData();
                showGroup(groupBook);
                reloadGroup(groupBook);
            }
            if(doOpen){
                // The add-book tile opens the free list in HotActivity. The channel name extra is
                // added only if the lookup succeeds. Any exception there is swallowed and the
                // activity still starts.
                if ("DEFAULT".equals(book.getBookID())) {
                    UploadManager.addToDB(createBehaviorEvent(ActionType.click, null, "加书籍_button"));
                    int cityId = AccountUtils.getCityId();
                    Intent intent = HotActivity.createIntent(getActivity(), 3, "免费");
                    try {
                        CityChannel channel = (CityChannel) BookCityFragmentChild.getChannels().get(cityId);
                        intent.putExtra("get_city_by_channel_name", channel.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                } else {
                    refreshCount = position;
                    // The book's fattened state is cleared before it opens.
                    clearFattenedBook(book.getBookID(),position);
                    openBook(book, view);
                }
            }
        }
    }

	/**
	 * Does nothing unless the host is MainActivity.
	 */
	private void selectMainTab() {
		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity) getActivity();
			activity.selectTab(1);
		}
	}

	/**
	 * The file name is fixed, so each snapshot overwrites the previous one.
	 */
	public static String getTempImagePath() {
		String baseDir = AnalyticsUtil.getTempDir();
		String filePath = baseDir + "bf_temp.jpg";
		return filePath;
	}

	/**
	 * Runs on a new thread. The finally block makes navigation happen even if the snapshot fails.
	 */
	private void showTodayLandAsync(final RecommendItem item) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Save a snapshot of the screen, then always open the item's landing page
				try {
					if (contentRoot == null) {
						contentRoot = (ViewGroup) getActivity().findViewById(android.R.id.content);
					}
					contentRoot.buildDrawingCache();
					contentRoot.setDrawingCacheEnabled(true);
					Bitmap bitmap = contentRoot.getDrawingCache();
					String savePath = BookShelfFragment.getTempImagePath();
					FileUtil.saveBitmap(savePath, bitmap, 0);
					// The bitmap is recycled and the drawing cache turned off only after the file
					// is written.
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
						contentRoot.setDrawingCacheEnabled(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (item != null && item.getLand() != null) {
							LandInfo land = item.getLand();
							// Only land type 28 gets the item title as param1 and the "005" error
							// record.
							if (land.getLandType() == 28) {
								land.setParam1(item.getTitle());
								land.setSf(ErrorRecord.create("005"));
							}
							AppUtils.recordEvent("Shelf_Today_Click");
							land.setTempIntentData(buildStatParams());
							AdvertNavigator.navigate(getActivity(), land);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Same navigation as showTodayLandAsync but without a snapshot. A null item or land does
	 * nothing, and exceptions are swallowed.
	 */
	private void openTodayLand(RecommendItem todayItem) {
		try {
			if (todayItem != null && todayItem.getLand() != null) {
				LandInfo land = todayItem.getLand();
				land.setTempIntentData(buildStatParams());
				AdvertNavigator.navigate(getActivity(), land);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns a fresh map on each call. It tags navigation with the shelf page, URL params, page
	 * history and this fragment's class name.
	 */
	private Map<String, String> buildStatParams() {
		Map<String, String> statParams = new HashMap<String, String>();
		statParams.put("_s_from_m_address_e_", AppPage.shu_jia.name());
		statParams.put("KEY_FROM_URL_PARAMS", getUrlParams());
		statParams.put(
				"KEY_FROM_PAGE_HISTORY",
				SupperActivity.getPageHistory(getActivity().getIntent(),
						AppPage.shu_jia.name()));
		statParams.put("_s_fragment_cls_name_", getClass().getName());
		return statParams;
	}
}
