package com.pelverix.fragment;

import common.DensityUtil;
import common.StringUtil;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dialog.ConfirmDialog.DialogResultListener;
import data.ShelfItem;
import scheduler.ShelfTask;
import theme.ThemeManager;
import app.data.model.UploadManager;
import tracking.ActionType;
import tracking.AppPage;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.imageview.CircleImageView;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.ReadingHelper;
import com.pelverix.adapter.BookGroupAdapter;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.refresh.PullToRefreshRecyclerView;
import com.pelverix.recyclerview.WrapRecyclerView;
import com.pelverix.base.BookShelfRelLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.db.BookDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.model.CarouselItem;
import com.pelverix.model.User;
import com.pelverix.model.LauncherPage;
import com.pelverix.model.PageRegistry;
import com.pelverix.model.Book;
import com.pelverix.task.BuiltInImportTask;
import com.pelverix.task.FinallyTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.ColorUtils;
import com.pelverix.util.BookOpenAnimation;
import com.pelverix.util.AppUtils;
import ad.AdParams;
import com.pelverix.widget.BookShelfParallax;
import com.pelverix.widget.BookShelfParallax2;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import pl.droidsonroids.gif.GifImageView;

import roboguice.inject.InjectView;

/**
 * 书籍界面的碎片
 */
@SuppressWarnings("unchecked")
public class 
BookShelfFragment extends SuperFragment implements View.OnClickListener, 
												AdapterView.OnItemClickListener,
												MainActivity.PageListener,
												MainActivity.StateListener,
												PullToRefreshRecyclerView.OnRefreshListener,
												WrapRecyclerView.OnItemClickListener,
												WrapRecyclerView.OnItemLongClickListener,
												com.pelverix.nanohttpd.ServerListener{
	
	@InjectView(R.id.fg_book_shelf_content_layout_status_bar_tv)
	View statusBarView;
	
	@InjectView(R.id.fg_book_shelf_reading_record)
	View readingRecordView;
	
	@InjectView(R.id.fg_book_shelf_bottom_layout_edit)
	View bottomEditLayout;
	/**
	 * Used only as a message "what" code: executeMessage treats it as the delayed-refresh request,
	 * re-posting it every 2000 ms while feedRunning is set.
	 */
	private final int initialTopPadding=-102;
	/**
	 * Also a message "what" code: posted 500 ms after the anchor view is laid out, it plays the
	 * jump-sign animation once and then handles MainActivity's pending action.
	 */
	private final int bannerHeight=-103;
	@InjectView(R.id.fg_book_shelf_parallax)
	BookShelfParallax parallaxView;
	@InjectView(R.id.fg_book_shelf_parallax2)
	BookShelfParallax2 parallax2View;
	@InjectView(R.id.fg_book_shelf_select_all_item)
	TextView selectAllItem;
	@InjectView(R.id.fg_book_shelf_left_top_ad)
	GifImageView leftTopAdView;
	
	private static int sortBarOffset=0;

	private static int recordOffset=0;
	private static int marginPx=0;
	
	CircleImageView avatarView;
	WrapRecyclerView recyclerView;
		@InjectView(R.id.fg_book_shelf_frame_layout)
	PtrFrameLayout refreshLayout;
	@InjectView(R.id.fg_book_shelf_content_layout)
	BookShelfRelLayout contentLayout;
	@InjectView(R.id.fg_book_shelf_top_layout_normal)
	View topNormalLayout;
	
	ListView listView;
	@InjectView(R.id.fg_book_shelf_top_m2_layout)
	View topM2Layout;
	
	@InjectView(R.id.fg_book_shelf_top_m1_layout)
	View topLayoutM1;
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
	@InjectView(R.id.fg_book_shelf_finished)
	TextView finishedButton;
	@InjectView(R.id.fg_book_shelf_top_title)
	TextView topTitleView;
	@InjectView(R.id.fg_book_shelf_sort_name)
	TextView sortNameView;
	@InjectView(R.id.fg_book_shelf_sort_list)
	ImageView sortButton;
	@InjectView(R.id.fg_book_shelf_sort_flag)
	ImageView sortFlagImageView;
	@InjectView(R.id.fg_book_shelf_back_icon)
	ImageView backIcon;
	@InjectView(R.id.fg_book_shelf_message_center_layout)
	View messageCenterLayout;
	View emptyView;
	View headerView;
	
	@InjectView(R.id.fg_book_shelf_tips_read_point)
	TextView readPointTip;
	
	@InjectView(R.id.fg_book_shelf_popup_window_bg)
	TextView popupBgText;
	@InjectView(R.id.fg_book_shelf_soft_search)
	ImageView searchIcon;
	
	private volatile ShelfAdapter shelfAdapter=null;
	
	ReadingHelper bookShelfActivity=null;
	
	ImageView anchorView;
	
	private int anchorX;
	private int anchorY;
	
	@Inject
	BookDao bookDao;
	@Inject
	GroupDao groupDao;
	
	private Animator animatorIn;
	
	private Animator animatorOut;
	TextView lastReadTextView;
	View lastReadUpdateLayout;
	
	View bannerHeader;
	TextView lastReadUpdateTextView;

	ImageView tipIconView;
	TextView tipTextView;
	ImageView extraIconView;
	TextView extraTextView;

	private ViewSwitcher bannerSwitcher;
	private ImageView bannerImageView;
	private CarouselItem carouselItem;
	private TextView bannerTextView;
	private View footerView;

	volatile Book currentBook;
	volatile ShelfItem selectedItem;
	volatile ShelfItem pendingItem;
	View secondHeader;

	boolean hasLoaded=false;
	
	BookOpenAnimation bookBackground=null;
	
	/**
	 * Static, so it is shared by every instance of this fragment; onDestroyView clears it for all
	 * of them.
	 */
	private static volatile Map<String,BookGroupInfo> onlineBookInfoMap=new HashMap<String, BookGroupInfo>();
	
	private volatile int refreshCount=-1;
	
	private volatile boolean clickDisabled=false;
	
	private volatile boolean editMode=false;

	private volatile ViewGroup contentRoot;
	
	private volatile boolean feedRunning=false;

	private ArgbEvaluator evaluator;
	private int bannerPosition;
	private int bannerIndex;
	private String feedTag;

	private List<BookBag> groupList=null;
	private List<Book> bookList=null;
	private final BookBag defaultGroup=new BookBag(0, "书架");
	/**
	 * A clone, so changes to the current group never alter defaultGroup; onViewCreated resets it
	 * the same way.
	 */
	private volatile BookBag currentGroup=defaultGroup.cloneSlef();
	private final AtomicInteger pendingLoadCount=new AtomicInteger(0);
	BookGroupAdapter groupAdapter=null;
	private final Map<String,AtomicLong> timeStamps=new LinkedHashMap<String, AtomicLong>();
	private AtomicBoolean isLoading=new AtomicBoolean(false);
	volatile String selectedId=null;
	private int lastPosition=0;
	private volatile boolean bannerShown=false;
	private volatile int bannerCount=0;
	View floatingView=null;
	private volatile Map<String,String> keyValueCache=new HashMap<String, String>();
	private final String topLeftAdTaskKey="loadTopLeftYYAd";
	private boolean topLeftAdFlag=false;
	
	public static class RefreshShelfTask extends ShelfTask{
		
		private WeakReference<BookShelfFragment> fragmentRef;
		
		
		/**
		 * Holds the fragment weakly so a queued task does not keep a destroyed fragment in memory.
		 */
		public RefreshShelfTask(BookShelfFragment fragment){
			this.fragmentRef=new WeakReference<BookShelfFragment>(fragment);
		}
		@Override
		public void run() {
			fragmentRef.get().showNewYearTip();
		}
		
	}
	
	RefreshShelfTask refreshTask;
	
	/**
	 * 显示记录和引导页面
	 */
	public static class RecordImageRunnable extends ShelfTask{
		
		private WeakReference<BookShelfFragment> fragmentRef;
		
		/**
		 * Weak reference for the same reason as RefreshShelfTask.
		 */
		public RecordImageRunnable(BookShelfFragment fragment){
			this.fragmentRef=new WeakReference<BookShelfFragment>(fragment);
		}
		
		@Override
		public void run() {
			View rView=fragmentRef.get().readingRecordView.findViewById(R.id.fg_book_shelf_record_imv);
			fragmentRef.get().showRecordGuide(rView);

		}
		
	}
	
	RecordImageRunnable recordTask;
	
	PopupWindow popupWindow;

	private class DeleteIdsConfirmListener implements DialogResultListener{

		List<Integer> ids;
		boolean deleteFlag;

		@Override
		public void onOK(Bundle bundle) {
			deleteBooks(ids, null, deleteFlag);
		}

		@Override
		public void onCancel(Bundle bundle) {
		}

		public DeleteIdsConfirmListener(List<Integer> ids,boolean deleteFlag){
			this.ids=ids;
			this.deleteFlag=deleteFlag;
		}
	}

	private class DeleteBookConfirmListener implements DialogResultListener{

		private Book book;

		@Override
		public void onOK(Bundle bundle) {
			List list=new ArrayList();
			list.add(book.getBookID());
			deleteBooks(null, list, false);
		}

		@Override
		public void onCancel(Bundle bundle) {
		}

		public DeleteBookConfirmListener(Book book){
			this.book=book;
		}
	}
	
	private class GroupChoiceListener implements android.content.DialogInterface.OnClickListener{

		private List<BookBag> groups=null;
		private List<String> bookIds;
		
		public GroupChoiceListener(List<String> bookIds,List<BookBag> groups){
		this.bookIds=bookIds;
		this.groups=groups;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			BookBag bag=groups.get(which);
			// A group id of -1 marks the entry that opens the group dialog with no existing group;
			// any other entry moves the books into that group.
			if(bag.getGroupId()==-1){
				showGroupDialog((BookBag)null,bookIds);
			} 
			else{
				moveBooks(bookIds, bag.getGroupId());
			}
		}
		
	}
	
	/**
	 * 轮流切换横幅中的两个子视图
	 */
	private static class ShelfHandler extends Handler {
		
		WeakReference<BookShelfFragment> fragmentRef;
		
		public ShelfHandler(BookShelfFragment fragment){
			this.fragmentRef=new WeakReference<BookShelfFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Drops any other queued message with the same code, so at most one flip is pending at
			// a time.
			removeMessages(msg.what);
			final BookShelfFragment fragment=fragmentRef.get();
			if(fragment!=null){
				try {
					// Nothing flips while bannerHeader is null or User.hasGlobalFree() is true,
					// and no further flip is scheduled then.
					if (fragment.bannerHeader != null && !User.hasGlobalFree()) {
						if (msg.what == fragment.tipsMessageWhat) {
							if (fragment.bannerSwitcher != null) {
								View currentView = fragment.bannerSwitcher.getCurrentView();
								String currentTag = (String) currentView.getTag();
								// Only the children tagged "tag_0" and "tag_1" are swapped; with
								// any other tag the shown child stays, but the next flip is still
								// scheduled.
								if ("tag_0".equals(currentTag)) {
									fragment.bannerSwitcher.setDisplayedChild(1);
								} else if ("tag_1".equals(currentTag)) {
									fragment.bannerSwitcher.setDisplayedChild(0);
								}
								fragment.scheduleBannerFlip();
							}
						}
							

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private Handler flipHandler=null;
	
	/**
	 * The code ShelfHandler reacts to; onDestroyView removes pending messages with it.
	 */
	private final int tipsMessageWhat=6425;

	@Override
	protected int getContentView() {
		return R.layout.fg_book_shelf;
	}
	public static int getColumnCount() {
		return 3;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		PageRegistry.getInstance().put(AppPage.shu_jia, LauncherPage.getNewInstance());
		recyclerView = (WrapRecyclerView) refreshLayout
				.getContentView();
		BookCityFragmentChild.initRecyclerView(recyclerView);
		
		
		int color=ColorUtils.getTitleColor();
		topTitleView.setTextColor(color);
		searchIcon.setColorFilter(color);
		sortButton.setColorFilter(color);
		bookBackground=BookOpenAnimation.newInstance();
		// contentRoot is only captured when the config value is 1 and otherwise stays null.
		if(AccountUtils.getConfig().getA4()==1){
			try{
				contentRoot=(ViewGroup) getActivity().findViewById(android.R.id.content);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		} 
		if(ColorUtils.getSkinIndex()>0)
			recyclerView.setDividerHorizontal(getResources().getDrawable(R.drawable.ic_tabwidget_driver_grain));
		else
			recyclerView.setDividerHorizontal(getResources().getDrawable(R.drawable.ic_tabwidget_driver_trans));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				try{
					super.onScrollStateChanged(recyclerView, newState);
					FragmentActivity activity = getActivity();
					if (activity instanceof MainActivity) {
						MainActivity ma = (MainActivity) activity;
						ma.setScrolling(newState != RecyclerView.SCROLL_STATE_IDLE);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				// Online book updates load and the adapter is told about it only once scrolling
				// stops, not on every scroll frame.
				if (BookShelfFragment.this.recyclerView != null && shelfAdapter!=null&& newState == RecyclerView.SCROLL_STATE_IDLE) {
					try {
						loadOnlineBookUpdates();
						shelfAdapter.onScrollIdle(BookShelfFragment.this.recyclerView);
					} catch ( Exception e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// In edit mode the header colours stay as they are while scrolling.
				if(!editMode)
					updateScrollAlpha();
			}
		});
		// The status bar spacer is given the real status bar height only with an immersive status
		// bar; otherwise its height is 0.
		int sbh= DensityUtil.getStatusBarHeight(getActivity());
		if(AppUtils.isImmersiveStatusBar()){
			setViewHeight(statusBarView,sbh);
		}
		else
			setViewHeight(statusBarView,0);
		MainActivity ma=(MainActivity)getActivity();
		if(ma!=null){
			ma.setStatusBarMode(1);
			statusBarView.setVisibility(View.VISIBLE);
		}
		// 86 dp converted to pixels for the adapter, e.g. 258 px at density 3.0.
		final int goldHeight = DensityUtil.dip2px(getActivity(),86);
		shelfAdapter = new ShelfAdapter(getActivity(),goldHeight);
		refreshLayout.setResistance(1.7f);
		refreshLayout.setRatioOfHeaderHeightToRefresh(1.0f);
		refreshLayout.setDurationToClose(200);
		refreshLayout.setDurationToCloseHeader(1000);
		refreshLayout.setPullToRefresh(false);
		refreshLayout.disableWhenHorizontalMove(true);
		refreshLayout.setKeepHeaderWhenRefresh(false);

		PtrHandler ptrHandler = new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {

			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View c, View header) {
				// A refresh may start only while the header is fully in view (top >= 0), i.e. the
				// list is at its top; with no header it never starts.
				return headerView != null?headerView.getTop()>=0:false;
				 
			}
		};

		refreshLayout.setPtrHandler(ptrHandler);
		contentLayout.setTouchEventListener(new BookShelfRelLayout.TouchEventListener() {
			@Override
			public boolean onTouch(MotionEvent ev) {
				// Every finger lift ends any refresh in progress, so the header never stays open.
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					byte st = refreshLayout.getmStatus();
					Logger.e(tag, "st=" + st);
					if (refreshLayout.isRefreshing()
							&& refreshLayout.getHeaderView() != null) {
						refreshLayout.refreshComplete();
					}
					refreshLayout.refreshComplete();
				}
				// During a move the event is consumed only while a long-pressed item is being
				// held; otherwise touches pass through.
				return ev.getAction() == MotionEvent.ACTION_MOVE ? recyclerView
						.getItemViewHandLongClick() : false;
			}

			@Override
			public void onCancel() {
				recyclerView.setItemViewHandLongClick(false);
			}

			@Override
			public void onRelease() {
				recyclerView.setItemViewHandLongClick(false);
			}

		});
		addHeader();
		addThirdHeader();
		recyclerView.setOnItemClickListener(this);
		recyclerView.setOnItemLongClickListener(this);
		recyclerView.setAdapter(shelfAdapter);
		
		jumpSignView.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		addFeedIcon.setOnClickListener(this);
		moveButton.setOnClickListener(this);
		finishedButton.setOnClickListener(this);
		sortButton.setOnClickListener(this);
		selectAllItem.setOnClickListener(this);
		currentGroup=defaultGroup.cloneSlef();
		backIcon.setOnClickListener(this);
		bookShelfActivity=new ReadingHelper(getActivity());
		bookShelfActivity.setType(5);

		messageCenterLayout.setOnClickListener(this);
		popupBgText.setOnClickListener(this);
		leftTopAdView.setOnClickListener(this);
		addFooter();
		// When the account is not ready yet, initData waits until the FinallyTask for the init
		// count finishes; otherwise it runs at once.
		if(!AccountUtils.isInitialized()){
			final int count=AccountUtils.getInitCount();
			FinallyTask task=new FinallyTask(count) {

				@Override
				protected void onFinally() {
					super.onFinally();
					initData();
				}
			};
			task.execute();
		}
		else{
			initData();
		}
		searchIcon.setOnClickListener(this);
		readingRecordView.setOnClickListener(this);
		searchIcon.setColorFilter(Color.WHITE);
		avatarView=(CircleImageView) find(R.id.fg_book_shelf_user_icon_new);
		avatarView.setOnClickListener(this);
		hasLoaded=true;
		if(mGlobalView!=null){
			mGlobalView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					return false;
				}
			});
		}
		sortNameView.setOnClickListener(this);
		MainActivity.addListener(this);
		UploadManager.addToDB(createBehaviorEvent(ActionType.view, null, AppPage.page_self.name()).addPageHistoryMap(getPageHistory()));
		
		// Posted so the anchor's window location is read after layout, when it is no longer 0.
		anchorView.post(new Runnable() {
			
			@Override
			public void run() {
				cacheAnchorLocation();
				sendEmptyMessageDelayed(bannerHeight, 500);
			}
		});
		refreshShelf();
	}

    private void cacheAnchorLocation(){
        try {
            // 0 means "not cached yet"; an anchor that really sits at x 0 is measured again on
            // each call.
            if (anchorX == 0) {
                int[] location = new int[2];
                anchorView.getLocationInWindow(location);
                anchorX = location[0];
                anchorY = location[1];
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	private void setViewHeight(View view,int height){
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(lp==null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
		else{
			// Width is always forced to MATCH_PARENT, whatever it was before.
			lp.width=ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height=height;
		}
		view.setLayoutParams(lp);
	}
	
	private void updateScrollAlpha(){
		View headerView=this.headerView;
		if(headerView!=null){
			if(evaluator==null)
				evaluator=new ArgbEvaluator();
			int top=headerView.getTop();
			// At or below the top the parallax is restored; once the header scrolls up, the
			// parallax follows its negative top.
			if(top>=0){
				refreshLayout.restoreAllParallax();
			}
			else
				refreshLayout.setParallaxTopAndBottom(top);
			int ht=0;
			if(bannerSwitcher!=null)
				ht=bannerSwitcher.getHeight();
			// Runs before the static offsets are summed; its return value is not used.
			getTopOffset();
			ht=ht+recordOffset+sortBarOffset+marginPx;
			// Fraction of the scrollable header height already scrolled away. E.g. header 600, ht
			// 200, top -200 gives 200/400 = 0.5, so alphaValue 127. If the header height equals
			// ht, a non-zero top gives Infinity, which is clamped to 1, and top 0 gives NaN, which
			// casts to 0.
			float alpha=Math.abs(top)/(1f*(headerView.getHeight()-ht));
			if(alpha>1)
				alpha=1f;
			else if(alpha<0)
				alpha=0f;
			int alphaValue=(int)(alpha*0xff);
			int red=Color.red(bannerIndex);
			int blue=Color.blue(bannerIndex);
			int green=Color.green(bannerIndex);
			// Takes bannerIndex's RGB with the scroll alpha, so the bar fades in as the header
			// scrolls away.
			int caColor=Color.argb(alphaValue, red, green,blue);
			
			// -1 is opaque white, so text and icons blend from white toward the target colour as
			// alpha rises.
			int colorBefore=(Integer) evaluator.evaluate(alpha, -1, bannerIndex);
			int colorNext=(Integer) evaluator.evaluate(alpha, -1, bannerPosition);
			
			topAllLayout.setBackgroundColor(caColor);
			topAllLayout.setOnClickListener(this);
			statusBarView.setBackgroundColor(caColor);
			sortNameView.setTextColor(colorNext);
			selectAllItem.setTextColor(colorNext);
			topTitleView.setTextColor(colorNext);
			finishedButton.setTextColor(colorNext);
			sortFlagImageView.setColorFilter(colorNext);
			backIcon.setColorFilter(colorNext);
			sortButton.setColorFilter(colorNext);
			searchIcon.setColorFilter(colorNext);
			jumpSignView.setColorFilter(colorNext);
			recordImage.setColorFilter(colorNext);
		}
	}
	
	private void loadUserIcon(User user){
		if(user==null)
			user=AccountUtils.getCurrentUser();
		boolean res=UserCenterFragment.loadLocalAvatar(user, avatarView);
		if(!res){
			if(user!=null){
				String url=user.getUserIconURL();
				// Skips reloading when the URL equals the one loaded last; feedTag is updated even
				// when the URL is empty.
				if(StringUtil.isNotEmpty(url)&&!url.equals(feedTag)){
				url=AdParams.resolveUrl(url);
				ImageLoaderUtil.displayUserIcon(url, user, avatarView);
				
				}
				this.feedTag=url;
			}
		}
		
	}
	
	private void refreshShelf(){
		updateSkin(false);
	}
	
	private void importBuiltInBooks(int tryCount){
		BuiltInImportTask task=new BuiltInImportTask(getActivity(),tryCount) {
			
			@Override
			protected void onPreExecute() throws Exception {
				showProgressDialog("(1)正在处理内置书籍...");
			}
			
			@Override
			protected void onSuccess(Boolean t) throws Exception {
				super.onSuccess(t);
				// On a false result the import id is deleted; the current group is reloaded in
				// onFinally whether the import worked or not.
				if(!t){
					List<Integer> tt=new ArrayList<Integer>();
					tt.add(getImportId());
					deleteBooks(tt, null, false);
				}
			}

			@Override
			protected void onFinally() throws RuntimeException {
				super.onFinally();
				reloadGroup(currentGroup);
			}

			
		};
		task.execute();
	}

	int bookCount=0;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending banner flips are removed so none runs after the views are gone.
		try{
			if(flipHandler!=null)
				flipHandler.removeMessages(tipsMessageWhat);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Cleared here and set in onViewCreated, so it tracks whether the views exist.
		hasLoaded=false;
		if(shelfAdapter!=null){
			shelfAdapter.destroy();
			shelfAdapter=null;
		}
		if(groupAdapter!=null)
			groupAdapter.destory();
		try {
			if(bannerSwitcher!=null)
				if(headerView!=null)
			ThemeManager.getInstance().unregister(headerView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bookShelfActivity.destroy();
		onlineBookInfoMap.clear();
		MainActivity.removeListener(this);
	}

	@Override
	public void executeMessage(Message msg) {
		super.executeMessage(msg);
		if(msg.what==initialTopPadding){
			removeMessage(msg.what);
			// While a feed is running the refresh is put off by another 2000 ms and checked again.
			if(feedRunning)
				sendEmptyMessageDelayed(initialTopPadding, 2000);
			else
				onDelayedRefresh();
		}
		else if(msg.what==bannerHeight){
			try{
				AnimationDrawable drawable=(AnimationDrawable) jumpSignView.getBackground();
				// Plays the frame animation a single time; 1000 ms later the background is cleared
				// and a static image replaces it.
				drawable.setOneShot(true);
				drawable.start();
				jumpSignView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						jumpSignView.setBackground(null);
						jumpSignView.setImageResource(R.drawable.f_bs_normal);
						
					}
				}, 1000);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			if(getActivity() instanceof MainActivity){
				MainActivity ma=(MainActivity)getActivity();
				if(ma!=null){
					int index=ma.getPendingAction();
					handlePendingActions(index);
				}
			}
		}
	}
}
