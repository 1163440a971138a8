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

import dialog.DialogHelper.DialogResultListener;
import ads.RecommendItem;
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
import com.pelverix.db.ReadRecordDao;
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
import com.pelverix.widget.ShelfPtrFrameLayout;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import pl.droidsonroids.gif.GifImageView;

import ads.ShelfRecommendation;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import services.BookService;
import app.anim.FlipAnimator;
import app.anim.FlipListener;
import app.data.model.ErrorRecord;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.core.sdk.core.MessageSender;
import com.core.sdk.core.UITask;
import com.core.sdk.task.TaskExecutor;
import com.core.sdk.ui.adapter.AdapterData;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookFeedListActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.CartoonReadingActivity;
import com.pelverix.activity.CartoonReadingH5Activity;
import com.pelverix.activity.DataLineUploadActivity;
import com.pelverix.activity.FileBrowserActivity;
import com.pelverix.activity.FreeLimitActivity;
import com.pelverix.activity.HotActivity;
import com.pelverix.activity.MyReadingRecordActivity;
import com.pelverix.activity.PDFBrowseActivity;
import com.pelverix.activity.SignDetailActivity;
import com.pelverix.activity.TodayReadingActivity;
import com.pelverix.activity.UserCloudBookShelfCategoryActivity;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.base.BaseInit;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.BookExtraInfo;
import com.pelverix.model.BookFeed;
import com.pelverix.model.CityChannel;
import com.pelverix.model.LandInfo;
import com.pelverix.model.UploadConfig;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.service.SettingService;
import com.pelverix.task.AddBooksToFeedTask;
import com.pelverix.task.AddToFeedTask;
import com.pelverix.task.BannerFetchTask;
import com.pelverix.task.BookFeedAllListTask;
import com.pelverix.task.CreateBookGroupTask;
import com.pelverix.task.DeleteBookTask;
import com.pelverix.task.FeedPoolTask;
import com.pelverix.task.FetchBookBagTask;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.ImageDownloadTask;
import com.pelverix.task.ImportBookTask;
import com.pelverix.task.LoadOpenBookBgTask;
import com.pelverix.task.MoveBooksTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.RemoveFattenedTask;
import com.pelverix.task.SortBookTask;
import com.pelverix.task.online.OnlineBookInfoTask;
import com.pelverix.task.specialbook.BuildInBookLoadTask;
import com.pelverix.task.specialbook.SpecialBookHelper;
import com.pelverix.task.specialbook.SpecialBookTask;
import com.pelverix.util.AdvertNavigator;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.AnimationUtil;
import com.pelverix.util.NotificationUtil;
import com.pelverix.util.PdfV2Util;
import com.pelverix.util.ViewUtil;
import com.pelverix.widget.GuideArrowsMarkView;
import common.DateUtil2;
import common.DateUtil;
import common.FileUtil;
import common.GsonUtil;
import common.HashUtil;
import common.NetworkUtil;
import common.ToastUtil;
import dialog.AlertDialogFactory;
import dialog.DialogHelper;
import java.io.File;
import java.util.Date;
import pl.droidsonroids.gif.GifDrawable;
import scheduler.ShelfTaskManager;
import shelf.ShelfItemState;
import tracking.StatRecord;
import tracking.StatUploader;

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
	
	/**
	 * Spacer above the top bar. onViewCreated gives it the status bar height only when the status
	 * bar is translucent, and updateScrollAlpha and updateEditTint paint it with the same colour
	 * as topAllLayout so both read as one bar.
	 */
	@InjectView(R.id.fg_book_shelf_content_layout_status_bar_tv)
	View statusBarView;
	
	/**
	 * Opens the reading-record screen when clicked, and RecordImageRunnable anchors the record
	 * guide popup to the icon inside it.
	 */
	@InjectView(R.id.fg_book_shelf_reading_record)
	View readingRecordView;
	
	/**
	 * Bottom action bar with the delete, move and feed buttons; toggleEditMode shows it only after
	 * the flip into edit mode finishes and hides it when leaving.
	 */
	@InjectView(R.id.fg_book_shelf_bottom_layout_edit)
	View bottomEditLayout;
	/**
	 * Used only as a Message.what code, not as a padding. executeMessage treats it as "reload the
	 * current group", and while feedRunning is set it re-posts itself every 2000 ms until the
	 * running load ends; onFileImported posts the same value as a literal.
	 */
	private final int initialTopPadding=-102;
	/**
	 * Also used only as a Message.what code. It is posted 500 ms after the anchor view is laid
	 * out, plays the sign-in icon animation once and then passes MainActivity's pending action
	 * count to handlePendingActions.
	 */
	private final int bannerHeight=-103;
	/**
	 * Background parallax layer. Its hidden height divided by its parallax multiplier becomes the
	 * maximum pull distance of refreshLayout, and updateSkin swaps its slogan and background per
	 * skin.
	 */
	@InjectView(R.id.fg_book_shelf_parallax)
	BookShelfParallax parallaxView;
	/**
	 * Second parallax layer. Its start top follows the bottom of the header content after layout,
	 * or the bottom of the top bar while in edit mode (updateParallaxStart).
	 */
	@InjectView(R.id.fg_book_shelf_parallax2)
	BookShelfParallax2 parallax2View;
	/**
	 * Its text doubles as state: onClick treats the text 全选 as "select everything next" and
	 * switches it to 取消, and toggleEditMode resets it to 全选 on every mode change.
	 */
	@InjectView(R.id.fg_book_shelf_select_all_item)
	TextView selectAllItem;
	/**
	 * Top-left ad image. loadTopLeftAd stores the BannerItem2 in its tag, and onClick navigates
	 * only when the tag holds one.
	 */
	@InjectView(R.id.fg_book_shelf_left_top_ad)
	GifImageView leftTopAdView;
	
	/**
	 * Static pixel offsets that getTopOffset fills lazily; 0 means "not computed yet". Being
	 * static, they are shared by every instance and keep their first computed values for the life
	 * of the process.
	 */
	private static int sortBarOffset=0;

	private static int recordOffset=0;
	private static int marginPx=0;
	
	/**
	 * Looked up by id in onViewCreated rather than injected; loadUserIcon draws the avatar into
	 * it.
	 */
	CircleImageView avatarView;
	/**
	 * The refresh layout's content view, taken in onViewCreated; most list work (headers, footers,
	 * scroll listeners, item clicks) goes through it.
	 */
	WrapRecyclerView recyclerView;
		/**
		 * Pull container. It is configured for an elastic pull only, since onRefreshBegin does
		 * nothing and pull-to-refresh is off.
		 */
		@InjectView(R.id.fg_book_shelf_frame_layout)
	ShelfPtrFrameLayout refreshLayout;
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
	/**
	 * Whole top bar. Its background alpha follows the scroll position in updateScrollAlpha, and
	 * its bottom edge is the header height used in edit mode.
	 */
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
	/**
	 * Transparent footer spacer as tall as MainActivity's tab bar, so the last row can scroll
	 * clear of the tabs. It is created once and reused.
	 */
	View emptyView;
	/**
	 * First recycler header, holding the last-read, today's pick and cover-recommendation slots.
	 * Its top position decides whether a pull may start and how opaque the top bar is.
	 */
	View headerView;
	
	@InjectView(R.id.fg_book_shelf_tips_read_point)
	TextView readPointTip;
	
	@InjectView(R.id.fg_book_shelf_popup_window_bg)
	TextView popupBgText;
	@InjectView(R.id.fg_book_shelf_soft_search)
	ImageView searchIcon;
	
	/**
	 * Volatile and set to null in onDestroyView, so async callbacks that outlive the view test it
	 * for null before touching it.
	 */
	private volatile ShelfAdapter shelfAdapter=null;
	
	/**
	 * Reading helper of type 5, used here for sharing a book and destroyed with the view.
	 */
	ReadingHelper bookShelfActivity=null;
	
	/**
	 * Last-read cover in the header. Clicking opens currentBook, long-pressing opens its option
	 * menu, and its window position seeds the book-opening animation.
	 */
	ImageView anchorView;
	
	/**
	 * Window coordinates of anchorView, cached by cacheAnchorLocation. anchorX equal to 0 means
	 * they have not been cached yet.
	 */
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
	
	/**
	 * Banner header inflated by addBannerHeader and inserted at header index 1, between the main
	 * header and the third header. It is null once removed.
	 */
	View bannerHeader;
	TextView lastReadUpdateTextView;

	ImageView bgImage2;
	TextView popupOkView;
	ImageView coverRecommendIcon;
	TextView otherTextView;

	/**
	 * Two-child switcher: child 0 is the coupon text and child 1 the banner image. ShelfHandler
	 * flips between them by reading the tags tag_0 and tag_1.
	 */
	private ViewSwitcher bannerSwitcher;
	private ImageView bannerImage;
	/**
	 * First eligible carousel item picked by addBannerHeader; clicks on the banner child navigate
	 * to its land info.
	 */
	private CarouselItem banner;
	private TextView couponText;
	private View footerView;

	/**
	 * Book shown in the last-read slot. null shows the placeholder, and clicking then switches to
	 * tab 1 instead of opening a book.
	 */
	volatile Book currentBook;
	/**
	 * Item behind the cover-recommendation slot. When nothing is loaded it falls back to the
	 * locally built free-today item.
	 */
	volatile RecommendItem coverRecommendBook;
	/**
	 * Today's-pick item; it is set only when a recommendation arrives, and while set, a click on
	 * bgImage2 opens its landing page instead of TodayReadingActivity.
	 */
	volatile RecommendItem pendingItem;
	View emptyView2;

	/**
	 * True from the end of onViewCreated until onDestroyView. loadLastReadBook checks it so a late
	 * result does not touch released views.
	 */
	boolean hasLoaded=false;
	
	/**
	 * Book-opening animation helper. openBookWithAnimation drives it, and loadBackground restyles
	 * its views when the fragment resumes while the animation is not idle.
	 */
	BookOpenAnimation bookBackground=null;
	
	/**
	 * Static, synchronized cache from book id to the latest online group info.
	 * loadOnlineBookUpdates fills it and onDestroyView clears it, so the static update checks
	 * return false or 0 until the next fetch.
	 */
	private static volatile Map<String,BookGroupInfo> onlineBookInfoMap=Collections.synchronizedMap(new HashMap<String, BookGroupInfo>());
	
	/**
	 * Position handed to the cartoon reader. It is -1 when unset, the clicked row for normal
	 * opens, and the group count when the shelf style is 4.
	 */
	private volatile int refreshCount=-1;
	
	/**
	 * Set while the open-book animation runs; while it is set, item taps and long presses are
	 * ignored so a second book cannot start opening.
	 */
	private volatile boolean clickDisabled=false;
	
	/**
	 * Edit-mode flag. toggleEditMode flips it at once, while the layout swap waits for the flip
	 * animation; scroll tinting and the placeholder item both depend on it.
	 */
	private volatile boolean editMode=false;

	/**
	 * The activity's content root. It is set up front only when upload config A4 is 1 and is
	 * needed for the open animation and the screen snapshot; when it is null, openBook goes
	 * straight to the detail screen and loadBackground does nothing.
	 */
	private volatile ViewGroup contentRoot;
	
	/**
	 * Guards the load/sort chain. loadGroupBooks sets it, and the sort's onFinally (or
	 * loadGroupBooks when the sort cannot start) clears it. Non-forced loads started meanwhile are
	 * dropped, and file imports are retried through a delayed message.
	 */
	private volatile boolean feedRunning=false;

	private ArgbEvaluator evaluator;
	/**
	 * Holds ColorUtils' primary colour from updateSkin; top-bar text and icons blend from white
	 * toward it as the bar becomes opaque.
	 */
	private int bannerPosition;
	/**
	 * Holds ColorUtils' secondary colour from updateSkin; its RGB, with an alpha set by scroll
	 * position or edit mode, becomes the top bar background.
	 */
	private int bannerIndex;
	/**
	 * Last avatar URL handed to the image loader, kept so repeated resumes and tab switches do not
	 * reload an unchanged icon.
	 */
	private String feedTag;

	/**
	 * Groups from the most recent load; it is kept from the previous load when a new load returns
	 * none. showLoadedBooks lists them only while the root group is open.
	 */
	private List<BookBag> groupList=null;
	/**
	 * Books of the open group from the last load. loadBuiltInBooks appends to this same list in
	 * place, and sortBooks reads it as the sort input.
	 */
	private List<Book> bookList=null;
	/**
	 * Root shelf with group id 0. currentGroup always holds a clone, so changes to the open group
	 * never alter this template.
	 */
	private final BookBag defaultGroup=new BookBag(0, "书架");
	private volatile BookBag currentGroup=defaultGroup.cloneSlef();
	/**
	 * Incremented by countBannerLoaded after banner loading, after each online-update round and
	 * after every shelf display.
	 */
	private final AtomicInteger pendingLoadCount=new AtomicInteger(0);
	BookGroupAdapter groupAdapter=null;
	/**
	 * Maps a group id (as a string) to the time of its last online-update request.
	 * loadOnlineBookUpdates skips a group requested less than an hour ago; LinkedHashMap keeps
	 * insertion order.
	 */
	private final Map<String,AtomicLong> loadCounts=new LinkedHashMap<String, AtomicLong>();
	/**
	 * Set on the first loadBuiltInBooks call and not reset in this class, so built-in books are
	 * loaded at most once per fragment instance.
	 */
	private AtomicBoolean builtInLoading=new AtomicBoolean(false);
	/**
	 * Cover URL currently drawn in the last-read slot; refreshLastRead skips reloading when the
	 * URL is the same, ignoring case, and deleting that book clears it.
	 */
	volatile String lastCoverUrl=null;
	private int lastPosition=0;
	/**
	 * Stops overlapping banner requests; loadShelfBanner sets it and the request's onFinally
	 * clears it.
	 */
	private volatile boolean isBannerLoading=false;
	/**
	 * Banner count from the last banner request; scheduleBannerFlip does nothing unless it is
	 * above 1.
	 */
	private volatile int bannerCount=0;
	View floatingView=null;
	/**
	 * Keys are stat-event names, not book ids. Marking a key makes the 逛逛书城 view and click events
	 * upload once per fragment instance.
	 */
	private volatile Map<String,String> markedBooks=new HashMap<String, String>();
	private final String topLeftAdTaskKey="loadTopLeftYYAd";
	/**
	 * Set once the top-left ad image has been drawn; showGroup shows the ad on the root group only
	 * when this is true.
	 */
	private boolean adLoaded=false;
	/**
	 * 养肥区引导第一步的弹窗
	 */
	PopupWindow feedGuideView;
	/**
	 * 下拉刷新进行中时为true（下拉只做弹性效果，不刷新，所以一直为false）
	 */
	private volatile boolean refreshing=false;
	/**
	 * 排序进行中时为true（排序任务一次只有一个，不置位，所以一直为false）
	 */
	private volatile boolean busy=false;
	
	/**
	 * Queued shelf task that shows the new-year theme tip. It holds the fragment through a weak
	 * reference so a task still waiting in ShelfTaskManager does not keep a destroyed fragment
	 * alive.
	 */
	public static class RefreshShelfTask extends ShelfTask{
		
		private WeakReference<BookShelfFragment> fragmentRef;
		
		
		public RefreshShelfTask(BookShelfFragment fragment){
			this.fragmentRef=new WeakReference<BookShelfFragment>(fragment);
		}
		@Override
		public void run() {
			// When the fragment has already been collected, the task ends without showing
			// anything.
			BookShelfFragment fragment=fragmentRef.get();
			if(fragment==null)
				return;
			fragment.showNewYearTip();
		}
		
	}
	
	/**
	 * Kept so the tip popup's dismiss listener can report back through onPopupDismissed.
	 */
	RefreshShelfTask refreshTask;
	
	/**
	 * 显示记录和引导页面
	 */
	public static class RecordImageRunnable extends ShelfTask{
		
		private WeakReference<BookShelfFragment> fragmentRef;
		
		public RecordImageRunnable(BookShelfFragment fragment){
			this.fragmentRef=new WeakReference<BookShelfFragment>(fragment);
		}
		
		@Override
		public void run() {
			BookShelfFragment fragment=fragmentRef.get();
			if(fragment==null)
				return;
			// The guide arrow points at the record icon inside readingRecordView; the view is
			// looked up at run time because the task runs after a post.
			View rView=fragment.readingRecordView.findViewById(R.id.fg_book_shelf_record_imv);
			fragment.showRecordGuide(rView);

		}
		
	}
	
	RecordImageRunnable recordTask;
	
	PopupWindow popupWindow;

	/**
	 * Confirmation callback for deleting groups. deleteFlag becomes DeleteBookTask's ignoreDelete
	 * argument; GroupOptionListener passes false for "group only" and true for "group with its
	 * books".
	 */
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

	/**
	 * Confirmation callback for deleting one book: it wraps the book id in a list and deletes it
	 * with no group ids and ignoreDelete false.
	 */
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
	
	/**
	 * Handles the choice in the move-to-group dialog. which indexes the same list that
	 * showMoveGroupDialog used to build the labels, so both lists must stay in the same order.
	 */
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
			// Group id -1 is the "移到新目录" entry built by createNewGroupItem; choosing it opens the
			// new-group dialog, which creates the group and moves these books into it.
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
		
		/**
		 * Weak reference, so a queued flip message does not keep the fragment alive after it is
		 * destroyed.
		 */
		WeakReference<BookShelfFragment> fragmentRef;
		
		public ShelfHandler(BookShelfFragment fragment){
			this.fragmentRef=new WeakReference<BookShelfFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Clears any other queued message with the same code, so at most one flip is pending
			// at a time even if scheduleBannerFlip ran twice.
			removeMessages(msg.what);
			final BookShelfFragment fragment=fragmentRef.get();
			if(fragment!=null){
				try {
					// Flipping stops for good once the banner header is gone or the user has
					// global free access, because scheduleBannerFlip is then not called again.
					if (fragment.bannerHeader != null && !User.hasGlobalFree()) {
						if (msg.what == fragment.tipsMessageWhat) {
							if (fragment.bannerSwitcher != null) {
								View currentView = fragment.bannerSwitcher.getCurrentView();
								String currentTag = (String) currentView.getTag();
								// Shows whichever child is not current and then queues the next
								// flip 5 s later, so the two children alternate for as long as
								// these checks pass.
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
	
	/**
	 * Created lazily by scheduleBannerFlip; onDestroyView removes its pending flips.
	 */
	private Handler flipHandler=null;
	
	/**
	 * Message code for banner flips, shared by scheduleBannerFlip, ShelfHandler and onDestroyView.
	 */
	private final int tipsMessageWhat=6425;

	@Override
	protected int getContentView() {
		return R.layout.fg_book_shelf;
	}
	/**
	 * Fixed shelf column count of 3; the method is static so other classes can read it without an
	 * instance.
	 */
	public static int getColumnCount() {
		return 3;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registers this page as the launcher page for the shu_jia stats key before any view
		// setup.
		PageRegistry.getInstance().put(AppPage.shu_jia, LauncherPage.getNewInstance());
		recyclerView = (WrapRecyclerView) refreshLayout
				.getContentView();
		BookCityFragmentChild.initRecyclerView(recyclerView);
		
		
		int color=ColorUtils.getTitleColor();
		topTitleView.setTextColor(color);
		searchIcon.setColorFilter(color);
		sortButton.setColorFilter(color);
		bookBackground=BookOpenAnimation.newInstance();
		// contentRoot is set here only when upload config A4 is 1; later, openBook uses the
		// animated path only when contentRoot is set.
		if(AccountUtils.getUploadConfig().getA4()==1){
			try{
				contentRoot=(ViewGroup) getActivity().findViewById(android.R.id.content);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		} 
		// A positive skin index selects the grain divider and 0 the transparent one; updateSkin
		// repeats the same choice when the skin changes.
		if(ColorUtils.getSkinIndex()>0)
			recyclerView.setDividerHorizontal(getResources().getDrawable(R.drawable.ic_tabwidget_driver_grain));
		else
			recyclerView.setDividerHorizontal(getResources().getDrawable(R.drawable.ic_tabwidget_driver_trans));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				// Tells MainActivity whether the list is moving, on every scroll-state change.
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
				// When scrolling stops, online updates are requested (throttled per group to one
				// per hour) and the adapter gets its idle callback.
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
				// In edit mode the bar colours are fixed by updateEditTint, so the scroll-based
				// tint is skipped.
				if(!editMode)
					updateScrollAlpha();
			}
		});
		int sbh= DensityUtil.getStatusBarHeight(getActivity());
		if(AppUtils.isTranslucentStatusBar()){
			setViewHeight(statusBarView,sbh);
		}
		else
			setViewHeight(statusBarView,0);
		MainActivity ma=(MainActivity)getActivity();
		if(ma!=null){
			ma.setStatusBarMode(1);
			statusBarView.setVisibility(View.VISIBLE);
		}
		// 86 dp converted to pixels and handed to ShelfAdapter's constructor.
		final int goldHeight = DensityUtil.dip2px(getActivity(),86);
		shelfAdapter = new ShelfAdapter(getActivity(),goldHeight);
		// A resistance of 1.7 makes the pull move the header less than the finger, and the short
		// close durations return it quickly. Since onRefreshBegin is empty, the pull is purely
		// visual.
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
				// A pull may start only while the first header is fully on screen (top at or below
				// 0), that is, when the list is scrolled to the very top.
				return headerView != null?headerView.getTop()>=0:false;
				 
			}
		};

		refreshLayout.setPtrHandler(ptrHandler);
		contentLayout.setTouchEventListener(new BookShelfRelLayout.TouchEventListener() {
			@Override
			public boolean onTouch(MotionEvent ev) {
				// Whenever a finger lifts, the refresh state is completed, so a pulled header
				// always springs back even though no refresh ever runs.
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					byte st = refreshLayout.getmStatus();
					Logger.e(tag, "st=" + st);
					if (refreshLayout.isRefreshing()
							&& refreshLayout.getHeaderView() != null) {
						refreshLayout.refreshComplete();
					}
					refreshLayout.refreshComplete();
				}
				// During a move, returns whether an item is held by a long press, letting the list
				// keep the gesture; onCancel and onRelease clear that flag.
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
		// Header order matters: the main header goes first and the third header second, so
		// addBannerHeader can later insert the banner at index 1 between them.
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
		// Starts every new view on a fresh clone of the root group, whatever group was open
		// before.
		currentGroup=defaultGroup.cloneSlef();
		backIcon.setOnClickListener(this);
		bookShelfActivity=new ReadingHelper(getActivity());
		bookShelfActivity.setType(5);

		messageCenterLayout.setOnClickListener(this);
		popupBgText.setOnClickListener(this);
		leftTopAdView.setOnClickListener(this);
		addFooter();
		// If account data is not ready, the first shelf load waits for a FinallyTask built from
		// the init count and runs in its onFinally; otherwise it runs right away.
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
		// From here on, loadLastReadBook may update the header.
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
		// Registers for MainActivity's page and state callbacks; onDestroyView removes the
		// registration.
		MainActivity.addListener(this);
		UploadManager.addToDB(createBehaviorEvent(ActionType.view, null, AppPage.page_self.name()).addPageHistoryMap(getPageHistory()));
		
		// Posted so anchorView has been laid out before its window position is read; the sign-in
		// animation message is queued 500 ms after that.
		anchorView.post(new Runnable() {
			
			@Override
			public void run() {
				cacheAnchorLocation();
				sendEmptyMessageDelayed(bannerHeight, 500);
			}
		});
		// Applies the current skin without refreshing the adapter, which is still empty at this
		// point.
		refreshShelf();
	}

    /**
     * Caches anchorView's window position only on the first call (anchorX still 0). loadBackground
     * later passes it to the open animation as the cover's start position.
     */
    private void cacheAnchorLocation(){
        try {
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

	/**
	 * Always forces the width to MATCH_PARENT; when the view has no layout params yet, new ones
	 * are created with the requested height.
	 */
	private void setViewHeight(View view,int height){
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(lp==null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
		else{
			lp.width=ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height=height;
		}
		view.setLayoutParams(lp);
	}
	
	/**
	 * Tints the top bar from the header's scroll offset. alpha = abs(top) / (header height − ht),
	 * with ht = switcher height + status-bar offset + 48 dp + 9 dp, clamped to 0..1. Example: a
	 * 900 px header with ht 300 at top −300 gives 300/600 = 0.5, so alpha byte 127. The background
	 * takes bannerIndex's RGB at that alpha, and text and icons blend from white (−1) toward
	 * bannerPosition.
	 */
	private void updateScrollAlpha(){
		View headerView=this.headerView;
		if(headerView!=null){
			if(evaluator==null)
				evaluator=new ArgbEvaluator();
			int top=headerView.getTop();
			// While the header is fully shown the parallax layers rest at their original place;
			// once it scrolls up they shift by the same amount.
			if(top>=0){
				refreshLayout.restoreAllParallax();
			}
			else
				refreshLayout.setParallaxTopAndBottom(top);
			int ht=0;
			if(bannerSwitcher!=null)
				ht=bannerSwitcher.getHeight();
			// Called only for its side effect of filling the static offsets used just below.
			getTopOffset();
			ht=ht+recordOffset+sortBarOffset+marginPx;
			float alpha=Math.abs(top)/(1f*(headerView.getHeight()-ht));
			if(alpha>1)
				alpha=1f;
			else if(alpha<0)
				alpha=0f;
			int alphaValue=(int)(alpha*0xff);
			int red=Color.red(bannerIndex);
			int blue=Color.blue(bannerIndex);
			int green=Color.green(bannerIndex);
			int caColor=Color.argb(alphaValue, red, green,blue);
			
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
	
	/**
	 * Tries the locally stored avatar first. Only when there is none does it load the user's icon
	 * URL, and it skips the load when the URL is empty or matches the last one recorded in
	 * feedTag.
	 */
	private void loadUserIcon(User user){
		if(user==null)
			user=AccountUtils.getUser();
		boolean res=UserCenterFragment.loadLocalAvatar(user, avatarView);
		if(!res){
			if(user!=null){
				String url=user.getUserIconURL();
				if(StringUtil.isNotEmpty(url)&&!url.equals(feedTag)){
				url=AdParams.resolveUrl(url);
				ImageLoaderUtil.displayUserIcon(url, user, avatarView);
				
				}
				this.feedTag=url;
			}
		}
		
	}
	
	/**
	 * Applies the skin without refreshing the adapter.
	 */
	private void refreshShelf(){
		updateSkin(false);
	}
	
	/**
	 * Imports the built-in books behind a progress dialog. When the task reports failure, the
	 * group id from getImportId is deleted through deleteBooks; the current group is reloaded
	 * either way.
	 */
	private void importBuiltInBooks(int tryCount){
		BuiltInImportTask task=new BuiltInImportTask(getActivity(),tryCount) {
			
			@Override
			protected void onPreExecute() throws Exception {
				showProgressDialog("(1)正在处理内置书籍...");
			}
			
			@Override
			protected void onSuccess(Boolean t) throws Exception {
				super.onSuccess(t);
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

	/**
	 * Holds the main header's measured height, recorded in the first pre-draw pass. Leaving edit
	 * mode restores the header to this height, and it is also the second parallax layer's start
	 * top outside edit mode.
	 */
	int bookCount=0;

	/**
	 * Teardown order: stop banner flips, release and null the adapter so async callbacks see null,
	 * unregister the banner header from theming, destroy the reading helper, clear the shared
	 * online cache and unregister from MainActivity.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try{
			if(flipHandler!=null)
				flipHandler.removeMessages(tipsMessageWhat);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		hasLoaded=false;
		if(shelfAdapter!=null){
			shelfAdapter.destroy();
			shelfAdapter=null;
		}
		if(groupAdapter!=null)
			groupAdapter.destory();
		try {
			if(bannerSwitcher!=null)
				if(bannerHeader!=null)
			ThemeManager.getInstance().unregister(bannerHeader);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bookShelfActivity.destroy();
		// The cache is static, so clearing it also makes hasChapterUpdate and related helpers
		// return false or 0 for every caller until the next fetch.
		onlineBookInfoMap.clear();
		MainActivity.removeListener(this);
	}

	@Override
	public void executeMessage(Message msg) {
		super.executeMessage(msg);
		// Retries the reload every 2000 ms while a load chain is still running, then reloads the
		// current group once it has finished.
		if(msg.what==initialTopPadding){
			removeMessage(msg.what);
			if(feedRunning)
				sendEmptyMessageDelayed(initialTopPadding, 2000);
			else
				reloadGroup(currentGroup);
		}
		else if(msg.what==bannerHeight){
			try{
				// Plays the sign-in frame animation once, then after 1 s replaces the animation
				// background with the static icon.
				AnimationDrawable drawable=(AnimationDrawable) jumpSignView.getBackground();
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
					// Hands MainActivity's pending action count over once the sign-in animation
					// has started.
					int index=ma.getPendingAction();
					handlePendingActions(index);
				}
			}
		}
	}

	/**
	 * Adds the spacer footer; the view is created on the first call only, so later calls reuse it.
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
	 * Removing first keeps the main header from being added twice. The layout is inflated only the
	 * first time, after which the same view is re-added.
	 */
	private void addHeader() {
        removeHeader();
		if (headerView == null) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.layout_book_shelf_header, recyclerView, false);

			View headerStatusLayout = view
					.findViewById(R.id.layout_book_shelf_header_status_bar);
			// With a translucent status bar the header gets its own status-bar spacer, because the
			// list draws under the bar.
			if (AppUtils.isTranslucentStatusBar()) {
				setViewHeight(headerStatusLayout, getTopOffset());
			} else {
				setViewHeight(headerStatusLayout, 0);
			}

			anchorView = (ImageView) view
					.findViewById(R.id.layout_book_shelf_header_last_read_iv);
			anchorView.setOnClickListener(this);
			// Long-press menu for the last-read book. Downloaded books get read, details and
			// delete, plus "加入养肥区" when the book is feedable with a read record and extra info,
			// and non-cartoon books also get share. Other books get only read and delete.
			// BookOptionListener matches on the label text, so the array order can vary.
			anchorView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (currentBook == null) {
						return false;
					}
					AlertDialogFactory.Builder builder = AlertDialogFactory.Builder.create(getActivity());
					// The placeholder book consumes the long press without a menu.
					if (currentBook.getBookID().equals("DEFAULT")) {
						return true;
					}
					builder.setTitle(currentBook.getBookTitle());
					String[] items = new String[] { "阅读", "查看详情", "删除此书" };
					if (currentBook.isDownloadBook()) {

						if (currentBook.isCartoonBook()) {
							if (currentBook.isFeedAble() && ReadRecordAllListLoadTask.findReadRecord(currentBook.getBookID()) != null) {
								BookExtraInfo extraInfo = BookExtraInfoDao.getBookExtraInfo(currentBook.getBookID());
								if (extraInfo != null) {
									items = new String[] { "阅读", "查看详情", "删除此书", "加入养肥区" };
								}
							}
						} else {
							if (currentBook.isFeedAble() && ReadRecordAllListLoadTask.findReadRecord(currentBook.getBookID()) != null) {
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
            // Runs once: it removes itself, then sets the second parallax start to the bottom of
            // the content area, the maximum pull to hidden height ÷ multiplier, and records the
            // header height into bookCount. Returning false skips drawing that frame.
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

	/**
	 * Fills the last-read slot. A null book shows the placeholder and logs one view event per
	 * fragment instance; an imported book gets a type cover; other books load their remote cover
	 * only when the URL changed. The badge shows the online last-chapter count minus the local
	 * count: 120 − 95 shows 25, and any difference of 100 or more shows "...".
	 */
	private void refreshLastRead(Book book) {
		this.currentBook = book;
		if (book == null) {
			anchorView.setImageResource(R.drawable.bs_zhan_wei_last_read);
			lastReadUpdateLayout.setVisibility(View.GONE);
			this.lastReadTextView.setText("暂无阅读记录");
			String prefixKey = ActionType.view.name() + "_逛逛书城_button";
			if (!isBookMarked(prefixKey)) {
				StatRecord beh = createBehaviorEvent(ActionType.view, null, "逛逛书城_button");
				UploadManager.addToDB(beh);
				markBookPending(prefixKey);
			}
		} else {
			if (book.isImportedBook()) {
				setCoverByType(book, anchorView);
				this.lastCoverUrl = null;
			} else {
				String cover = currentBook.getGenericBookCoverURL();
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
						updateCount = info.getLastChapterCount() - extraInfo.getChapterCount();
						if (updateCount > 0) {
							chapterUpdate = true;
						}
					}
				}
			}
			if (chapterUpdate) {
				String updateCountStr = String.valueOf(updateCount);
				updateCountStr = updateCount >= 100 ? "..." : updateCountStr;
				this.lastReadUpdateTextView.setText(updateCountStr);
			}
			lastReadUpdateLayout.setVisibility(chapterUpdate ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The label is fixed; with no tip a placeholder image is shown, and with a tip it becomes
	 * pendingItem and its image is loaded.
	 */
	private void refreshTodayBanner(RecommendItem tip) {
		this.popupOkView.setText("今日必读");
		if (tip == null) {
			this.bgImage2.setImageResource(R.drawable.bs_zhan_wei_ji_ri_bi_du);
		} else {
			this.pendingItem = tip;
			String imageUrl = AdParams.resolveUrl(tip.getImageUrl());
			ImageLoaderUtil.loadImage(imageUrl, bgImage2);
			AppUtils.onEvent("Shelf_Today_PV");
		}
	}

	/**
	 * Picks a bundled cover by book type. The placeholder id gets the add-book image, and any type
	 * not listed falls back to the folder image.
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
	 * With no server item, a local free-today item (land type 29) is built and the placeholder
	 * image is shown; a view event is logged in both cases, using 今日免费 when the title is empty.
	 */
	private void refreshRecommendBanner(RecommendItem item) {
		if (item == null) {
			item = buildFreeTodayTip();
			this.coverRecommendIcon.setImageResource(R.drawable.bs_zhan_wei_free);
		} else {
			ImageLoaderUtil.loadImage(AdParams.resolveUrl(item.getImageUrl()),
					coverRecommendIcon);
		}
		this.coverRecommendBook = item;
		String title = item.getTitle();
		if (StringUtil.isEmpty(title)) {
			title = "今日免费";
		}
		this.otherTextView.setText(title);

		StatRecord obj = this.createBehaviorEvent(ActionType.view, item, "书封推荐位_button");
		UploadManager.addToDB(obj);
		AppUtils.onEvent("Shelf_Cover_Rec_PV", title);
	}

	@Override
	public void onRefresh() {
	}

    /**
     * In edit mode a tap toggles the item's checked state and refreshes that one row. Otherwise a
     * book opens and a group is entered. Taps are ignored during the open animation and for
     * positions outside the adapter.
     */
    @Override
    public void onItemClick(View view, int position) {
        if(clickDisabled){
            return;
        }
        if(position < 0 || position >= shelfAdapter.getItemCount()){
            return;
        }
        // Cleared on every accepted tap so a stale position is never passed to the cartoon reader.
        refreshCount = -1;
        if(editMode){
            ShelfItemState itemState = (ShelfItemState) shelfAdapter.getItem(position).getState();
            itemState.setChecked(!itemState.isChecked());
            refreshItemRange(position,1,"onItemClick");
            refreshDeleteButton();
        }else{
            Book book = null;
            boolean doOpen = false;
            if(shelfAdapter.getItem(position).getData() instanceof Book){
                book = (Book) shelfAdapter.getItem(position).getData();
                doOpen = true;
                String promotion = GetBookShelfBannerTask.getDiscount(book.getBookID());
                if (StringUtil.isNotEmpty(promotion)) {
                    AppUtils.onEvent("Shelf_Discounts_Click", promotion + "《" + book.getBookTitle() + "》");
                }
            }else if(shelfAdapter.getItem(position).getData() instanceof BookBag){
                // Entering a group first swaps the title bar and currentGroup, then reloads the
                // shelf for that group.
                BookBag groupBook = (BookBag) shelfAdapter.getItem(position).getData();
                showGroup(groupBook);
                reloadGroup(groupBook);
            }
            if(doOpen){
                // The placeholder at the end of the list opens HotActivity's free list, with the
                // user's city channel name added when the channel lookup succeeds.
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
                    // Remembers the tapped position and clears the book's fattened mark before
                    // opening it.
                    refreshCount = position;
                    clearFattenedBook(book.getBookID(),position);
                    openBook(book, view);
                }
            }
        }
    }

	private void selectMainTab() {
		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity) getActivity();
			activity.selectTab(1);
		}
	}

	/**
	 * Fixed temp file in the analytics temp folder; each snapshot overwrites the previous one.
	 */
	public static String getTempImagePath() {
		String baseDir = AnalyticsUtil.getTempDir();
		String filePath = baseDir + "bf_temp.jpg";
		return filePath;
	}

	/**
	 * Runs on the UI thread, where the view's drawing cache may be built. The finally block makes
	 * navigation happen even if the snapshot fails.
	 */
	private void showTodayLandAsync(final RecommendItem item) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Save a snapshot of the screen, then always open the item's landing page
				try {
					if (contentRoot == null) {
						contentRoot = (ViewGroup) getActivity().findViewById(android.R.id.content);
					}
					// The drawing cache is built before being enabled and read; the bitmap is
					// recycled and the cache turned off only if the bitmap is still alive.
					contentRoot.buildDrawingCache();
					contentRoot.setDrawingCacheEnabled(true);
					Bitmap bitmap = contentRoot.getDrawingCache();
					String savePath = BookShelfFragment.getTempImagePath();
					FileUtil.saveBitmap(savePath, bitmap, 0);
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
							// Land type 28 also gets the item title and a fresh ErrorRecord before
							// the stat params are attached.
							if (land.getLandType() == 28) {
								land.setParam1(item.getTitle());
								land.setSf(ErrorRecord.create("005"));
							}
							AppUtils.onEvent("Shelf_Today_Click");
							land.setTempIntentData(buildStatParams());
							AdvertNavigator.navigate(getActivity(), land);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Opens the item's landing page directly with the shelf's stat params, without the screen
	 * snapshot that showTodayLandAsync takes.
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
	 * Source data for the landing page: page name, URL parameters, the page history taken from the
	 * activity intent and this fragment's class name.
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

    /**
     * Builds the long-press menu for a shelf item. Groups get four fixed options that
     * GroupOptionListener handles by index, so their order must match. Books get options chosen
     * like the header menu plus "移动至其它分组", matched by label. It returns false only when the press
     * is ignored.
     */
    @Override
    public boolean showBookMenu(View view,int position) {

        if (clickDisabled) {
            return false;
        }

        if (shelfAdapter==null||shelfAdapter.getItemCount() <= 0) {
            return false;
        }
        if (position < 0 || position >= shelfAdapter.getItemCount()) {
            return false;
        }
        AdapterItem adapterItem=shelfAdapter.getItem(position);
        if(adapterItem==null){
            return false;
        }
        AdapterData o = (AdapterData) adapterItem.getData();
        if (o == null) {
            return false;
        }
        AlertDialogFactory.Builder dialogBuilder = AlertDialogFactory.Builder
                .create(getActivity());
        if (o instanceof BookBag) {
            BookBag bookBag = (BookBag) o;
            dialogBuilder.setTitle(bookBag.getGroupName());
            dialogBuilder
                    .setItems(new String[] { "打开", "删除此分组(不包括书籍)",
                                    "删除此分组(包括书籍)","重命名" },
                            new GroupOptionListener(bookBag));
        } else if (o instanceof Book) {
            Book book = (Book) o;
            // The placeholder consumes the press without a menu.
            if(book.getBookID().equals("DEFAULT")){
                return true;
            }
            dialogBuilder.setTitle(book.getBookTitle());
            String[] itemArray;
            if (book.isDownloadBook()) {
                if (book.isCartoonBook()) {
                    if(book.isFeedAble()&&ReadRecordAllListLoadTask.findReadRecord(book.getBookID())!=null&&BookExtraInfoDao.getBookExtraInfo(book.getBookID())!=null) {
                        itemArray = new String[]{"阅读", "查看详情", "删除此书", "移动至其它分组", "加入养肥区"};
                    }else{
                        itemArray = new String[]{"阅读", "查看详情", "删除此书", "移动至其它分组"};
                    }
                } else {
                    if(book.isFeedAble()&&ReadRecordAllListLoadTask.findReadRecord(book.getBookID())!=null&&BookExtraInfoDao.getBookExtraInfo(book.getBookID())!=null) {
                        itemArray = new String[]{"阅读", "查看详情", "删除此书", "移动至其它分组", "加入养肥区", "分享"};
                    }else{
                        itemArray = new String[]{"阅读", "查看详情", "删除此书", "移动至其它分组", "分享"};
                    }
                }
            } else {
                itemArray = new String[]{"阅读", "删除此书", "移动至其它分组"};
            }

            dialogBuilder.setItems(itemArray, new BookOptionListener(book, view,
                    itemArray));
        } else {
            // Items that are neither a group nor a book (such as recommendation items) consume the
            // press without a menu.
            return true;
        }
        dialogBuilder.setNegativeButton("取消", null);
        dialogBuilder.show();
        return true;
    }

    /**
     * Counts selected books (the placeholder is forced unselected and skipped), groups and
     * recommendation items. Example: two books and one group selected give "删除  (3)" with red and
     * blue labels, while zero gives grey labels and plain "删除". Outside edit mode nothing changes.
     */
    private void refreshDeleteButton(){
        if (editMode) {
            int count=0;
            for(AdapterItem adapterItem:shelfAdapter.getItems()){
                ShelfItemState itemState=(ShelfItemState)adapterItem.getState();
                if(adapterItem.getData() instanceof Book){
                    if("DEFAULT".equals(((Book) adapterItem.getData()).getBookID())){
                        itemState.setSelected(false);
                        continue;
                    }
                    if(adapterItem.getState()!=null&&itemState.isSelected()){
                        count++;
                    }
                }else if(adapterItem.getData() instanceof BookBag){
                    if(adapterItem.getState()!=null&&itemState.isSelected()){
                        count++;
                    }
                }else if(adapterItem.getData() instanceof RecommendItem){
                    if(adapterItem.getState()!=null&&itemState.isSelected()){
                        count++;
                    }
                }
            }
            if (count <= 0) {
                deleteButton.setTextColor(getResources().getColor(R.color.col_919191));
                moveButton.setTextColor(getResources().getColor(R.color.col_919191));
            } else {
                deleteButton.setTextColor(Color.parseColor("#ff5252"));
                moveButton.setTextColor(Color.parseColor("#529bff"));
            }
            if (count > 0) {
                deleteButton.setText("删除  (" + count + ")");
            } else {
                deleteButton.setText("删除");
            }
        }
    }

    /**
     * Reloads with the loading dialog, but is dropped while a load chain is running.
     */
    private void reloadGroup(BookBag bookBag) {
        loadGroupBooks(bookBag, true, false);
    }

    /**
     * Same as reloadGroup, with the caller choosing the dialog; every caller in this class passes
     * false.
     */
    private void loadGroupSilently(BookBag group, boolean showDialog) {
        loadGroupBooks(group, showDialog, false);
    }

    /**
     * 加载书籍分组与书籍
     *
     * @param group        要加载的分组
     * @param showDialog   为true时，线程开始前会显示加载动画，反之不显示
     * @param ignoreFeedRunning 是否忽略feedRunning检测
     */
    private void loadGroupBooks(BookBag group, boolean showDialog,boolean ignoreFeedRunning) {

        // A dropped call is not queued: the shelf shows the result of the chain already running.
        if(!ignoreFeedRunning) {
            if (feedRunning) {
                return;
            }
        }
        // Set before the task starts, so a second call made before it finishes is rejected.
        feedRunning = true;

        new SpecialBookTask(getActivity(), group) {

            @Override
            protected void onSuccess(Object dataBuffer) throws Exception {
                List<Book> bookList = (List<Book>) dataBuffer;
                this.applyResult(bookList);
            }


            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The dialog appears only while MainActivity's current tab is 0, so a background
                // load does not cover another tab.
                if (BookShelfFragment.this.getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) BookShelfFragment.this.getActivity();
                    if (activity.getCurrentTab() == 0) {
                        if (showDialog) {
                            BookShelfFragment.this.showProgressDialog("加载中...");
                        }
                    }
                }

            }


            // Keeps the previous group list when the task returns none. Unless a refresh is
            // running, it first moves ready feed books out through notifyFeedUpdated and then
            // replaces bookList, using an empty list for a null result.
            protected void applyResult(List<Book> bookList) throws Exception {
                super.onSuccess(bookList);

                if (this.getGroupList() != null) {
                    BookShelfFragment.this.groupList = this.getGroupList();
                }
                if (!BookShelfFragment.this.refreshing) {
                    if (bookList == null || bookList.size() == 0) {
                        bookList = new ArrayList<Book>();
                    }

                    BookShelfFragment.this.notifyFeedUpdated(this.getFeedList());
                    BookShelfFragment.this.bookList = bookList;
                }

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                int sortMode = AccountUtils.getBookShelfSortType();
                // When the sort cannot start (a sort is running or no book list exists) the flag
                // and dialog are cleared here; otherwise the sort's onFinally clears them.
                // ignoreFeedRunning is passed on as ignoreOnlineSort, so a forced load is followed
                // by loading built-in books rather than online updates.
                if (!BookShelfFragment.this.sortBooks(sortMode, false, ignoreFeedRunning, "loadBookGroupFromLocal()")) {
                    //如果排序没有启动，此时需要取消refresh动画
                    BookShelfFragment.this.feedRunning = false;
                    BookShelfFragment.this.closeProgressDialog();
                }
            }
        }.execute();
    }

    /**
     * Runs from onResume and acts only while the open-book animation reports it is not idle and
     * contentRoot and anchorView exist. It scrolls to the top, points the animation at the cached
     * cover position and restyles its background, loading view and slogan, with fixed dark colours
     * in the night theme.
     */
    private void loadBackground() {
        if (bookBackground == null || bookBackground.isIdle()) {
            return;
        }

        if (contentRoot == null) {
            return;
        }
        if (anchorView == null) {
            return;
        }
        recyclerView.smoothScrollToPosition(0);
        if (bookBackground != null) {
            bookBackground.setCoverLocation(new int[]{anchorX, anchorY});
        }

        new LoadOpenBookBgTask(getActivity()) {

            @Override
            protected void onSuccess(Object obj) throws Exception {
                Integer bgRes = (Integer) obj;
                this.applyBackground(bgRes);
            }

            protected void applyBackground(Integer bgRes) throws Exception {
                super.onSuccess(bgRes);
                ImageView bg = BookShelfFragment.this.bookBackground
                        .getBackgroundView();
                ImageView loadingView = BookShelfFragment.this.bookBackground
                        .getLoadingView();
                TextView textView = BookShelfFragment.this.bookBackground
                        .getSloganView();
                if (bg != null) {
                    boolean isNight = ThemeManager.getInstance().getCurrentTheme()
                            .equals("night");
                    if (isNight) {
                        bg.setBackgroundColor(BookShelfFragment.this
                                .getResources().getColor(R.color.col_101418));
                        textView.setTextColor(BookShelfFragment.this
                                .getResources().getColor(R.color.col_1c232c));
                        loadingView
                                .setImageResource(R.drawable.book_read_loading_night);
                    } else {
                        bg.setBackgroundResource(bgRes);

                        textView.setTextColor(Color
                                .parseColor("#4D252728"));
                        loadingView
                                .setImageResource(R.drawable.book_read_loading);
                    }
                }

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                BookShelfFragment.this.dismissBackgroundLoading();
            }

        }.execute();
    }

    /**
     * Replaces the animation's close listener with one that does nothing when the close finishes.
     */
    private void dismissBackgroundLoading() {
        if (bookBackground != null) {
            bookBackground.setCloseListener(new BookOpenAnimation.OnCloseFinishedListener() {
                @Override
                public void onFinished() {
                }
            });
        }
    }

    /**
     * Acts only when the selected tab is this fragment's tab, that tab is 0, and the fragment is
     * active: banner cleanup, throttled online updates, avatar refresh, a one-time group reset
     * when MainActivity's shelf mode is 1, and the one-time guides.
     */
    @Override
    public void handOnTabChanged(int index) {
        if (this.getTabIndex() == index && index == 0 && active) {
            hideBannerIfNeeded();
            loadOnlineBookUpdates();
            loadUserIcon(null);
            if (shelfAdapter != null && MainActivity.getShelfMode() == 1) {
                MainActivity.resetShelfMode();
                applyGroupState(true);
            }
            hand(index);
        }

    }

    /**
     * Applies only to users with global free access: the coupon child is hidden, and if the banner
     * child is not visible either, the whole banner header is removed.
     */
    private void hideBannerIfNeeded(){
        if(bannerSwitcher==null){
            return;
        }
        if(!User.hasGlobalFree()){
            return;
        }
        try{
            if(GetBookShelfBannerTask.getBannerCount()>0&&bannerSwitcher.getChildAt(0).getVisibility()==View.VISIBLE){
                bannerSwitcher.getChildAt(0).setVisibility(View.GONE);
                if(bannerSwitcher.getChildAt(1).getVisibility()==View.VISIBLE){
                    bannerSwitcher.setDisplayedChild(1);
                }else{
                    removeBannerHeader();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * bgLoadCount lets the record guide be queued at most once per instance. The new-year tip runs
     * when the shared counter is 1 and sets it to −1, so it is queued at most once until something
     * resets the counter.
     */
    private void hand(int index){
        if (index == 0 && active) {
            if (AccountUtils.shouldShowRecordGuide()&&bgLoadCount==0) {
                bgLoadCount=1;
                readingRecordView.post(new Runnable() {
                    @Override
                    public void run() {
                        recordTask=new RecordImageRunnable(BookShelfFragment.this);
                        ShelfTaskManager.getInstance().submit(recordTask);
                    }
                });
            }
            if (SupperApplication.sharedCounter.get()==1){
                SupperApplication.sharedCounter.set(-1);
                refreshTask=new RefreshShelfTask(BookShelfFragment.this);
                ShelfTaskManager.getInstance().submit(refreshTask);
            }
        }
    }

    /**
     * Falls back to 0 when the host is not MainActivity.
     */
    @Override
    public int getTabIndex() {
        if (getActivity() instanceof MainActivity) {
            MainActivity a = (MainActivity) getActivity();
            return a.getTabPosition(BookShelfFragment.class);
        }
        return 0;
    }

    /**
     * Three skin branches (grain, new-year, default) each set the divider, parallax slogan and
     * background, and the banner background. The colours are then re-read and the top bar
     * re-tinted, and the adapter is refreshed only when nowRefresh is true.
     */
    private void updateSkin(boolean nowRefresh){
        if(recyclerView==null){
            return;
        }
        if(ColorUtils.getSkinIndex()>0){
            Drawable drawable=getResources().getDrawable(R.drawable.ic_tabwidget_driver_grain);
            recyclerView.setDividerHorizontal(drawable);
            parallaxView.setSloganAndBackground(R.drawable.bs_parallax_grain_slogan,R.drawable.skin_book_shelf_bg_grain);
            parallax2View.setBackgroundColor(0);
            if(bannerView!=null){
                bannerView.setBackgroundResource(R.drawable.sh_book_shelf_banner_for_mu_wen);
            }

        }else {
            if(ColorUtils.isNewYearSkin()) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_tabwidget_driver_trans);
                recyclerView.setDividerHorizontal(drawable);
                parallaxView.setSloganAndBackground(R.drawable.bs_parallax_bg_slogan_newyear,R.drawable.bs_parallax_bg_newyear);
                parallax2View.setBackgroundColor(Color.WHITE);
                if(bannerView!=null){
                    bannerView.setBackgroundResource(R.drawable.sh_book_shelf_banner_for_normal);
                }
            }else{
                Drawable drawable = getResources().getDrawable(R.drawable.ic_tabwidget_driver_trans);
                recyclerView.setDividerHorizontal(drawable);
                parallaxView.setSloganAndBackground(R.drawable.bs_parallax_bg_slogan,R.drawable.bs_parallax_bg);
                parallax2View.setBackgroundColor(Color.WHITE);
                if(bannerView!=null){
                    bannerView.setBackgroundResource(R.drawable.sh_book_shelf_banner_for_normal);
                }
            }
        }
        bannerPosition=ColorUtils.getPrimaryColor();
        bannerIndex=ColorUtils.getSecondaryColor();
        updateScrollAlpha();
        if(nowRefresh) {
            if (shelfAdapter != null) {
                refreshAdapter("handOnTabChangedForSkin()");
            }
        }
    }

    /**
     * Routes by book type. Audio books open the player with a bottom-slide transition. PDF and
     * PDFV2 books go to the detail screen when their downloaded file is missing. EPUB, TXT,
     * ONLINE, EBK2 and UMD open the reader with an optional start index. Any other type shows a
     * toast. Nothing happens when the activity is missing or being destroyed.
     */
    private void openBook(Book book, MainActivity context, final int startPosition,String applyName,String tag){
        if(book==null||context==null||context.isSelfDestoryed()){
            return;
        }
        Book.BookType bookType=book.getBookType();
        String className= BookShelfFragment.class.getSimpleName();
        if(book.isMp3Book()){
            Intent intent= AudioPlayActivity.createIntent(context,book);
            SupperActivity.putSourceExtras(intent,applyName,context.getIntent());
            SupperActivity.attachTag(intent,tag);
            startActivity(intent);
            context.overridePendingTransition(R.anim.slide_bottom_to_top_enter_reward, R.anim.slide_bottom_to_top_exit_reward);
            return;
        }

        if(bookType== Book.BookType.PDF){
            if(book.isDownloadBook()&&!FileUtil.fileExist(AnalyticsUtil.getBookPath(book))){
                Intent intent=BookDetailsActivity.createIntent(SupperApplication.getInstance(),book.getBookID(),book.getBookTitle(),className+"_b");
                startActivity(intent);
            }else{
                Intent i=PDFBrowseActivity.createIntent(context,book);
                if(startPosition>=0) {
                    i.putExtra("book_index", startPosition);
                }
                SupperActivity.putSourceExtras(i,applyName,context.getIntent());
                SupperActivity.attachTag(i,tag);
                startActivity(i);
            }
        }else if(bookType== Book.BookType.PDFV2) {
            try {
                if (book.isDownloadBook() && !FileUtil.fileExist(AnalyticsUtil.getBookPath(book))) {
                    Intent intent = BookDetailsActivity.createIntent(SupperApplication.getInstance(), book.getBookID(), book.getBookTitle(), className + "_c");
                    startActivity(intent);
                } else {
                    PdfV2Util.open(context, book);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(bookType== Book.BookType.EPUB||
                bookType== Book.BookType.TXT||
                bookType== Book.BookType.ONLINE||
                bookType== Book.BookType.EBK2||bookType== Book.BookType.UMD){

            // A downloaded EPUB without its file at the expected book path is looked up again
            // under the external storage folder by URL file name. Only names ending in .ylepub
            // continue, and an empty or missing file leads to the detail screen.
            if(book.isDownloadBook()&&book.getBookType()== Book.BookType.EPUB&&!FileUtil.fileExist(AnalyticsUtil.getBookPath(book))){
                String root=android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/AIReader/";
                String epubFile=root+ StringUtil.getFileName(book.getBookURL());
                File f=new File(epubFile);
                if(!epubFile.toLowerCase().endsWith(".ylepub")){
                    return;
                }
                if(!f.exists()||f.length()<=0){
                    Intent intent=BookDetailsActivity.createIntent(SupperApplication.getInstance(),book.getBookID(),book.getBookTitle(),className+"_d");
                    SupperActivity.putSourceExtras(intent,applyName,context.getIntent());
                    SupperActivity.attachTag(intent,tag);
                    startActivity(intent);
                    return;
                }
            }

            Intent intent = BookReadingActivityNew.createOpenBookIntent(context, book);
            if (startPosition >= 0) {
                intent.putExtra("book_index", startPosition);
            }
            ErrorRecord r=book.getBookSF();
            if(r!=null){
                SupperActivity.attachRecord(r,intent);
            }
            SupperActivity.putSourceExtras(intent,applyName,context.getIntent());
            SupperActivity.attachTag(intent,tag);
            startActivity(intent);
            // The fade transition is applied only when upload config A4 is 1, the same switch that
            // enables the open animation.
            if (AccountUtils.getUploadConfig().getA4() == 1) {
                // 需要打开动画
                context.overridePendingTransition(R.anim.alpha_in,
                        R.anim.alpha_out);
            }
        }else{
            ToastUtil.show(context,bookType+"未知书籍类型");
        }
    }

    /**
     * Fills the static offsets once and returns the status-bar offset. If the status-bar height
     * comes back as 0 or less, 25 dp is used instead. Example at a density of 3: 48 dp = 144 px, 9
     * dp = 27 px, and the fallback is 75 px.
     */
    private int getTopOffset(){
        if(sortBarOffset==0) {
            sortBarOffset=DensityUtil.dip2px(getActivity(),48);
        }
        if(marginPx==0){
            marginPx=DensityUtil.dip2px(getActivity(),9);
        }
        if(recordOffset==0) {
            recordOffset = DensityUtil.getStatusBarHeight(getActivity());
        }
        if(recordOffset<=0){
            recordOffset=DensityUtil.dip2px(getActivity(),25);
        }
        return recordOffset;
    }

    /**
     * Turns the sort icon from 0 to 90 degrees in 200 ms when the sort menu opens; the animator is
     * built once and reused.
     */
    private void startRotateAnimation(){

        if(animatorIn==null){
            animatorIn=ObjectAnimator.ofFloat(sortButton, "rotation", 0, 90);
            animatorIn.setDuration(200);
        }
        animatorIn.start();
    }

    /**
     * 0 until hand schedules the record guide, then 1 for the rest of the instance.
     */
    private int bgLoadCount;

    /**
     * Coupon area of the banner header; updateSkin changes its background when the skin changes.
     */
    View bannerView;

    private void startRotationAnimation() {
        if (animatorOut == null) {
            // rotate from 90 back to 0 degrees
            animatorOut = ObjectAnimator.ofFloat(sortButton, "rotation", 90, 0);
            animatorOut.setDuration(200);
        }
        animatorOut.start();
    }

    /**
     * Fetches banner data with a re-entry guard. A positive count builds the banner header, and
     * afterwards the adapter's header is refreshed and rebound. When coupon text exists and the
     * switcher was built, every row is refreshed as well.
     */
    private void loadShelfBanner() {
        if (isBannerLoading) {
            return;
        }
        isBannerLoading = true;
        new GetBookShelfBannerTask(getActivity()) {
            @Override
            protected void onSuccess(Object object) throws Exception {
                applyBanners((List<CarouselItem>) object);

            }

            protected void applyBanners(List<CarouselItem> topJXItems) throws Exception {
                super.onSuccess(topJXItems);
                bannerCount = getBannerCount();
                if (bannerCount > 0) {
                    addBannerHeader(bannerCount, topJXItems, getCouponText());
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                countBannerLoaded();
                isBannerLoading = false;
                if (shelfAdapter != null) {
                    shelfAdapter.refreshHeader();
                    shelfAdapter.bindRecyclerView(recyclerView);
                }
                if (StringUtil.isNotEmpty(getCouponText()) && bannerSwitcher != null && shelfAdapter != null && shelfAdapter.getItemCount() > 0) {
                    try {
                        refreshItemRange(0, shelfAdapter.getItemCount(), "loadAdBanner()");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    private void countBannerLoaded() {
        pendingLoadCount.incrementAndGet();
    }

    /**
     * Needs more than one banner. For users with global free access it cancels pending flips;
     * otherwise it queues a flip in 5000 ms, creating the handler on first use.
     */
    private void scheduleBannerFlip() {
        if (bannerCount <= 1) {
            return;
        }
        boolean user = User.hasGlobalFree();
        if (user) {
            if (flipHandler != null) {
                flipHandler.removeMessages(tipsMessageWhat);
            }
        } else {
            if (flipHandler == null) {
                flipHandler = new ShelfHandler(this);
            }
            flipHandler.sendEmptyMessageDelayed(tipsMessageWhat, 5000);
        }
    }

    /**
     * Every event carries page shu_jia, the paid/free type from getStatParams and the target; a
     * non-null param is serialized to JSON with Gson as the action params.
     */
    private StatRecord createBehaviorEvent(ActionType actionType, Object param, String target) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(AppPage.shu_jia.name());
        statRecord.setParentPage(null);
        statRecord.addParamForPage(getStatParams());
        statRecord.setAction(actionType.name());
        if (param != null) {
            statRecord.setActionParams(GsonUtil.getGson().toJson(param));
        }
        statRecord.setTarget(target);
        return statRecord;
    }

    /**
     * Page statistics parameters, split by paying and free users.
     */
    @Override
    public Map<String, Object> getStatParams() {
        // Users with more than 1 gold count as paying: 2 gives 付费用户, while 1, 0 or no user gives
        // 免费用户.
        Map<String, Object> map = new HashMap<>();
        User user = AccountUtils.getUser();
        String type = "免费用户";
        if (user != null && user.getAndroidGoldNum() > 1) {
            type = "付费用户";
        }
        map.put("type", type);
        return map;
    }

    /**
     * Local fallback for the cover slot: title 今日免费 and land type 29 with this page's temp intent
     * data.
     */
    private RecommendItem buildFreeTodayTip() {
        RecommendItem entry = new RecommendItem();
        entry.setTitle("今日免费");
        LandInfo landInfo = new LandInfo();
        landInfo.setLandType(29);
        landInfo.setTempIntentData(getTempIntentData());
        entry.setLand(landInfo);
        return entry;
    }

    /**
     * Removes the banner header from the list and forgets it, which also stops the flip handler
     * from acting on it.
     */
    private void removeBannerHeader() {
        if (bannerHeader != null && recyclerView != null) {
            recyclerView.removeHeaderView(bannerHeader);
            bannerHeader.requestLayout();
            bannerHeader = null;
        }
    }

    /**
     * Builds the banner header when the count is positive. On 1080 px wide screens where 100 dp is
     * under 300 px, the side padding is tuned around the close icon. Example with 100 dp = 275 px:
     * 275×19/100 = 52, a = 275×6/100 = 16, left = 18−16 = 2, right = (57−52)+16 = 21, padding = 23
     * px on each side.
     */
    private void addBannerHeader(int bannerCount, List<CarouselItem> topJXItems, String couponStr) {
        if (bannerCount <= 0) {
            return;
        }
        try {
            bannerHeader = LayoutInflater.from(getActivity()).inflate(R.layout.layout_book_shelf_header_banner, null);
            bannerView = bannerHeader.findViewById(R.id.layout_shelf_ad_banner_content_coupon_layout);
            bannerCloseLayout = bannerHeader.findViewById(R.id.layout_shelf_ad_banner_close_layout_tmp);
            bannerCloseLayout.setOnClickListener(this);
            RelativeLayout parentLayout = (RelativeLayout) bannerHeader.findViewById(R.id.layout_shelf_ad_switcher_parent_layout);
            bannerSwitcher = (ViewSwitcher) bannerHeader.findViewById(R.id.layout_shelf_ad_banner_content_layout_switcher);
            bannerSwitcher.setInAnimation(bannerHeader.getContext(), R.anim.hot_in);
            bannerSwitcher.setOutAnimation(bannerHeader.getContext(), R.anim.hot_out);
            bannerImage = (ImageView) bannerSwitcher.findViewById(R.id.layout_shelf_ad_banner_img);
            ThemeManager.getInstance().applyTheme(bannerHeader);

            int imgHeight = DensityUtil.dip2px(getActivity(), 100);
            int screenWidth = SupperApplication.getScreenWidth();
            if (imgHeight < 300 && screenWidth == 1080) {
                int stdCloseIconHeight = imgHeight * 19 / 100;
                int stdCloseIconWidth = 57;
                int a = imgHeight * 6 / 100;
                int b = 18;
                int cloLeftP = b - a;
                int cloRightP0 = stdCloseIconWidth - stdCloseIconHeight;
                int cloRightP = cloRightP0 + a;
                int padding = cloLeftP + cloRightP;
                parentLayout.setPadding(padding, 0, padding, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        int jx_img_item_size = 0;

        boolean bannerDoit = false;
        boolean couponDoit = false;

        // Takes the first non-null item. Discount items (isZk) are skipped for users with more
        // than 1 gold, so such users see the first non-discount item instead.
        banner = null;
        if (topJXItems != null) {
            jx_img_item_size = topJXItems.size();
            if (jx_img_item_size > 0) {
                for (int index = 0; index < jx_img_item_size; index++) {
                    CarouselItem item = topJXItems.get(index);
                    if (item == null) continue;
                    if (item.isZk()) {
                        User user = AccountUtils.getUser();
                        boolean hasM = user != null && user.getAndroidGoldNum() > 1;
                        if (!hasM) {
                            banner = item;
                            break;
                        } else {
                            continue;
                        }
                    } else {
                        banner = item;
                        break;
                    }
                }
            }
        }
        try {
            if (banner != null) {//如果没有，但有优惠，就显示优惠
                bannerDoit = true;
                bannerSwitcher.getChildAt(1).setVisibility(View.VISIBLE);
                String url = banner.getImg();
                ImageLoaderUtil.loadImage(AdParams.resolveUrl(url), banner, bannerImage);
                bannerHeader.requestLayout();
                bannerDoit = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (StringUtil.isNotEmpty(couponStr) && bannerSwitcher != null) {
            bannerSwitcher.getChildAt(0).setVisibility(View.VISIBLE);
            CharSequence showVal = couponStr;

            couponText = (TextView) bannerHeader.findViewById(R.id.layout_shelf_ad_banner_coupon_text);
            couponText.setText(showVal);
            couponDoit = true;
        }

        Logger.e(tag, "addHeaderView2a(),a=" + bannerDoit + ",b=" + couponDoit + ",couponStr=" + couponStr + ",jx_img_item_size=" + jx_img_item_size);
        // With a banner image, child 1 is shown first, and flipping is scheduled only when a
        // coupon exists too. The coupon branch below then switches back to child 0, so with both
        // present the coupon shows first and the two alternate.
        if (bannerDoit || couponDoit) {

            if ((bannerDoit && couponDoit) || bannerDoit) {
                bannerSwitcher.setDisplayedChild(1);
                if (bannerDoit && couponDoit) {
                    scheduleBannerFlip();
                }
            } else if (couponDoit) {
                bannerSwitcher.setDisplayedChild(0);
            }


            bannerSwitcher.getChildAt(0).setOnClickListener(this);
            bannerSwitcher.getChildAt(1).setOnClickListener(this);
            HashMap<String, String> statBannerEvHashMap = new HashMap<>(2);
            if (bannerDoit) {
                UploadManager.addToDB(createBehaviorEvent(ActionType.view, banner, "banner_button"));
                statBannerEvHashMap.put("config", GsonUtil.getGson().toJson(banner));
                statBannerEvHashMap.put("source", "运营配置");
                AppUtils.onEvent(getActivity(), "Shelf_Banner_PV", statBannerEvHashMap);
            }
            if (couponDoit) {
                UploadManager.addToDB(createBehaviorEvent(ActionType.view, null, "banner_button").addParamForAction("title", "优惠"));
                statBannerEvHashMap.put("config", "优惠");
                statBannerEvHashMap.put("source", "运营配置");
                AppUtils.onEvent(getActivity(), "Shelf_Banner_PV", statBannerEvHashMap);
                bannerSwitcher.setDisplayedChild(0);
            }
            // Inserted at header index 1, between the main header and the third header.
            recyclerView.addHeaderView(1, bannerHeader);

        } else {
            Logger.e(tag, "addHeaderView2a(),will return");
        }

    }

    /**
     * Extra header from a fixed layout, added right after the main header.
     */
    private void addThirdHeader() {
        emptyView2 = LayoutInflater.from(getActivity()).inflate(R.layout.layout_book_shelf_header_3, null);
        recyclerView.addHeaderView(emptyView2);
    }

    /**
     * Full-screen guide popup pointing at the record icon. The text block is placed at the arrow's
     * bottom line, and a tap anywhere dismisses it. On dismiss the queued task is notified and the
     * guide flag is cleared so it never shows again. The popup is shifted down by the status bar
     * when that bar is not translucent.
     */
    private void showRecordGuide(View v) {
        dismissPopup();
        View parentView = inflater.inflate(R.layout.layout_book_shelf_record_guide, getPopupParent());

        RelativeLayout textLayout = (RelativeLayout) parentView.findViewById(R.id.layout_welfare_guide_desc_layout);
        GuideArrowsMarkView guideArrowsMarkView = (GuideArrowsMarkView) parentView.findViewById(R.id.layout_welfare_guide_mark_view);
        guideArrowsMarkView.setView(v);

        View viewWelfareTop = parentView.findViewById(R.id.layout_welfare_temp_iv);
        setViewHeight(viewWelfareTop, getTopOffset());

        textLayout.setY(guideArrowsMarkView.getBottomLine());


        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(parentView, -1, -1, true);
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismissPopup();
            }
        });

        textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismissPopup();
            }
        });


        guideArrowsMarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });


        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (recordTask != null) {
                    recordTask.onPopupDismissed();
                }
                AccountUtils.setShowRecordGuide(false);
            }
        });
        popupWindow.setSoftInputMode(16);
        popupWindow.setClippingEnabled(false);
        int topOffsetY = AppUtils.isTranslucentStatusBar() ? 0 : getTopOffset();
        popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, topOffsetY);

    }

    /**
     * Full-screen new-year theme tip; a tap on the background or the OK button dismisses it, and
     * the dismiss is reported to refreshTask.
     */
    private void showNewYearTip() {
        dismissPopup();
        View view = this.inflater.inflate(R.layout.popup_new_year_theme_tip, getPopupParent());
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(view, -1, -1, true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopup();
            }
        });

        view.findViewById(R.id.popup_new_year_theme_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopup();
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.trans_black_50)));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                refreshTask.onPopupDismissed();
            }
        });
        popupWindow.setSoftInputMode(16);
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * The value is unused; only the presence of the key matters.
     */
    private void markBookPending(String bookId) {
        markedBooks.put(bookId, "-");
    }

    private boolean isBookMarked(String bookId) {
        return markedBooks.containsKey(bookId);
    }

    /**
     * For each stored feed entry with fresh online data: store the new max chapter count; if the
     * book is in the pool, unfattened, and has gained at least its target chapters since the feed
     * start (start 100, target 20, max 125 → 25 ≥ 20), mark it fattened with server and local
     * times. Unfattened entries whose book's write status is not 101 are deleted. The whole list
     * is then checked for release.
     */
    private void updateFeedStatus(Map<String, BookGroupInfo> infos) throws Exception {
        if (infos == null) {
            return;
        }
        List<BookFeed> bookFeeds = groupDao.queryAll();
        for (BookFeed bookFeed : bookFeeds) {
            BookGroupInfo bookGroupInfo = infos.get(bookFeed.getBookId());
            if (bookGroupInfo != null) {
                bookFeed.setMaxChapters(bookGroupInfo.getLastChapterCount());
                if (bookFeed.getMaxChapters() - bookFeed.getFeedChapterStart() >= bookFeed.getFeedChapters()) {
                    if (BookFeed.POOL_IN == bookFeed.getFeedPool() && BookFeed.STAUTS_UNFATTENED == bookFeed.getFeedStatus()) {
                        bookFeed.setFeedStatus(BookFeed.STAUTS_FATTENED);
                        bookFeed.setFatenedTime(bookGroupInfo.getLastUpdateDate());
                        bookFeed.setFatenedLocalTime(new Date().getTime());
                    }
                }
                groupDao.saveOrUpdate(bookFeed);
                Book b = bookFeed.getBook();
                if (bookFeed.getFeedStatus() == BookFeed.STAUTS_UNFATTENED && b != null && b.getWritestatus() != 101) {
                    groupDao.deleteById(bookFeed.getBookId());
                    postFeedRefresh();
                }
            }
        }
        notifyFeedUpdated(bookFeeds);
    }

    /**
     * Acts only when the book has a feed entry. It removes the entry from the shared in-memory map
     * first, then deletes the fattened state in the background and refreshes the tapped row.
     */
    public void clearFattenedBook(final String bookId, final int position) {
        if (GroupDao.getAllMap() == null || GroupDao.getAllMap().size() == 0) {
            return;
        }
        if (GroupDao.getBookFeedById(bookId) == null) {
            return;
        }
        GroupDao.getAllMap().remove(bookId);
        new RemoveFattenedTask(getContext(), bookId) {
            @Override
            protected void onSuccess(Object object) throws Exception {
                applyResult((Integer) object);
            }

            protected void applyResult(Integer object) throws Exception {
                super.onSuccess(object);
                refreshItemRange(position, 1, "removeFattenedFlag");
            }
        }.execute();
    }

    /**
     * Returns every selected item, groups included; callers filter by type.
     */
    private List<AdapterItem> getSelectedBookItems() {
        List<AdapterItem> bookItems = new ArrayList<>();
        List<AdapterItem> allItems = shelfAdapter.getItems();
        for (AdapterItem item : allItems) {
            if (((ShelfItemState) item.getState()).isSelected()) {
                bookItems.add(item);
            }
        }
        return bookItems;
    }

    /**
     * Adds the selected books to the feed area only if none is rejected. Groups, imported books,
     * unread books (no read record or extra info) and books with write status 102 or 0 are
     * rejected. One rejection shows its own message, and several list all names. Accepted books
     * start at their current max chapter count. Example: three books, one imported → toast only,
     * nothing added.
     */
    public void addSelectedToFeedArea() {
        List<AdapterItem> bookItems = getSelectedBookItems();
        if (bookItems == null || bookItems.size() == 0) {
            ToastUtil.show(getActivity(), "请先选择书籍");
            return;
        }
        List<BookFeed> feeds = new ArrayList<>();
        StringBuilder toastStr = new StringBuilder();
        StringBuilder content = new StringBuilder();
        int conditionNoMetCount = 0;
        for (AdapterItem item : bookItems) {
            if (item.getData() instanceof BookBag) {
                conditionNoMetCount++;
                if (toastStr.toString().length() == 0) {
                    toastStr.append("分组不能加入养肥区哦");
                }
                if (!content.toString().contains("分组")) {
                    content.append("分组\n");
                }
                continue;
            }
            if (item.getData() instanceof Book) {
                Book b = (Book) item.getData();
                if (b.isImportedBook()) {
                    conditionNoMetCount++;
                    if (toastStr.toString().length() == 0) {
                        String str = "";
                        str = "《" + b.getBookTitle() + "》" + "是本地导入书籍，不能加入养肥区哦";
                        toastStr.append(str);
                    }
                    content.append("《" + b.getBookTitle() + "》" + "\n");
                    continue;
                }
                if (b.getWritestatus() != 102 && b.getWritestatus() != 0) {
                    BookExtraInfo bookExtraInfo = BookExtraInfoDao.getBookExtraInfo(b.getBookID());
                    if (ReadRecordAllListLoadTask.findReadRecord(b.getBookID()) == null || bookExtraInfo == null) {
                        conditionNoMetCount++;
                        if (toastStr.toString().length() == 0) {
                            String str = "";
                            str = "《" + b.getBookTitle() + "》" + "未阅读过，不能加入养肥区哦";
                            toastStr.append(str);
                        }
                        content.append("《" + b.getBookTitle() + "》" + "\n");
                        continue;
                    }
                    BookFeed bf = BookFeed.createDefaultBF();
                    bf.setBookId(b.getBookID());
                    int maxChapter = getMaxChapterCount(bookExtraInfo);
                    bf.setMaxChapters(maxChapter);
                    bf.setFeedChapterStart(maxChapter);
                    feeds.add(bf);
                    continue;
                }
                conditionNoMetCount++;
                if (toastStr.toString().length() == 0) {
                    String str = "";
                    str = "《" + b.getBookTitle() + "》" + "已经完结了，不能加入养肥区哦";
                    toastStr.append(str);
                }
                content.append("《" + b.getBookTitle() + "》" + "\n");
            }
        }
        if (conditionNoMetCount > 1) {
            content.append("不能加入养肥区哦");
            ToastUtil.show(getActivity(), "很抱歉，\n" + content.toString());
        } else if (conditionNoMetCount == 1) {
            ToastUtil.show(getActivity(), toastStr.toString());
        } else {
            new AddBooksToFeedTask(getActivity(), feeds) {
                @Override
                protected void onSuccess(Object object) throws Exception {
                    applyResult((Integer) object);
                }

                protected void applyResult(Integer object) throws Exception {
                    super.onSuccess(object);
                    ToastUtil.show(BookShelfFragment.this.getActivity(), "已成功将 " + object + "本书籍加入养肥区");
                    UploadManager.addToDB(BookShelfFragment.this.createBehaviorEvent(ActionType.click, null, "加入养肥区_item"));
                    BookShelfFragment.this.postFeedRefresh();
                    BookShelfFragment.this.startFeedGuide(2);
                }
            }.execute();
        }
    }

    /**
     * Single-book version used from the option menu. It needs only the book's extra-info record,
     * sets both start and max to the larger chapter count, shows the feed guide for entry type 1
     * and re-sorts the shelf.
     */
    public void addBookToFeed(Book book) {
        if (book != null) {
            // 新增一个feed item,设置feed基础属性
            BookFeed feedItem = BookFeed.createDefaultBF();
            feedItem.setBookId(book.getBookID());
            BookExtraInfo bookExtraInfo = BookExtraInfoDao.getBookExtraInfo(book.getBookID());
            if (bookExtraInfo == null) {
                ToastUtil.show(getActivity(), "《" + book.getBookTitle() + "》未阅读过，不能加入养肥区哦");
            } else {
                int count = getMaxChapterCount(bookExtraInfo);
                feedItem.setFeedChapterStart(count);
                feedItem.setMaxChapters(count);

                new AddToFeedTask(getActivity(), feedItem) {
                    @Override
                    protected void onSuccess(Object object) throws Exception {
                        handleAddResult((Boolean) object);
                    }

                    protected void handleAddResult(Boolean b) throws Exception {
                        super.onSuccess(b);
                        // 成功添加提示
                        ToastUtil.show(BookShelfFragment.this.getActivity(), "成功将 1本书加入养肥区");
                        UploadManager.addToDB(BookShelfFragment.this.createBehaviorEvent(ActionType.click, null,
                                "加入养肥区_item"));
                        BookShelfFragment.this.startFeedGuide(1);
                        int cgroupid = AccountUtils.getBookShelfSortType();
                        BookShelfFragment.this.sortBooks(cgroupid, false, false, "longClick");
                    }
                }.execute();
            }
        }
    }

    /**
     * Larger of the local chapter count and the cached online count, where an unknown book counts
     * as 0 online. Example: local 80 and online 95 give 95.
     */
    private int getMaxChapterCount(BookExtraInfo bookExtraInfo) {
        return bookExtraInfo.getChapterCount() > getLastChapterCountOf(bookExtraInfo.getBookId())
                ? bookExtraInfo.getChapterCount() : getLastChapterCountOf(bookExtraInfo.getBookId());
    }

    private int getLastChapterCountOf(String bookId) {
        BookGroupInfo bgi = getOnlineBookInfo(bookId);
        return bgi == null ? 0 : bgi.getLastChapterCount();
    }

    /**
     * Moves pool books that are fattened and pass failDay out of the pool. The first one names the
     * notification: titles over 6 characters become the first 4 characters + "..." + the last 2,
     * so an 8-character "ABCDEFGH" shows as "ABCD...GH", and "等N本书" is added when several are
     * released. The changes are saved by FeedPoolTask, after which a feed refresh is posted.
     */
    public void notifyFeedUpdated(List<BookFeed> feedItems) {
        if (feedItems == null) {
            return;
        }
        BookFeed mb = null;
        List<BookFeed> muts = new ArrayList<>();
        for (BookFeed fi : feedItems) {
            // 将已养肥且可以出池的书移出养肥区
            if (fi.getFeedPool() == BookFeed.POOL_IN && fi.getFeedStatus() == BookFeed.STAUTS_FATTENED) {
                if (failDay(fi)) {
                    if (mb == null) {
                        mb = fi;
                    }
                    fi.setFeedPool(BookFeed.POOL_OUT);
                    muts.add(fi);
                }
            }
        }
        if (mb != null) {
            Book maxBook = mb.getBook();
            if (maxBook != null) {
                String maxAlert = maxBook.getBookTitle();
                if (maxBook.getBookTitle() != null && maxBook.getBookTitle().length() > 6) {
                    maxAlert = maxBook.getBookTitle().substring(0, 4) + "...";
                    maxAlert = maxAlert + maxBook.getBookTitle().subSequence(maxBook.getBookTitle().length() - 2, maxBook.getBookTitle().length());
                }
                String mbStr = "《" + maxAlert + "》" + (muts.size() > 1 ? "等" + muts.size() + "本书" : "") + "已更新至指定章节！快去阅读吧！";
                Intent intent = BookDetailsActivity.createIntent(getActivity(), maxBook, true);
                //创建延迟启动Activity的PendingIntent
                PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationUtil.showNotification(getActivity(), "养肥区书籍待杀！", mbStr, pi);
                new FeedPoolTask(getContext(), muts) {
                    @Override
                    protected void onFinally() throws RuntimeException {
                        super.onFinally();
                        postFeedRefresh();
                    }
                }.execute();
            }
        }
    }

    // 当天首次进入在18点之后，且与养肥时间为同一天时，暂不移出养肥区
    private boolean failDay(BookFeed item) {
        // Cutoff is 18:00 today. If the day's first entry was before it, books leave the pool.
        // Otherwise they leave only if they were fattened on a different day than that entry:
        // first entry 20:00 and fattened 19:00 the same day → false, and they stay until next
        // time.
        boolean faile = true;
        long firstEnterTime = AccountUtils.getFirstEnterTime();
        Date dbsj = new Date();
        dbsj.setHours(18);
        dbsj.setMinutes(0);
        dbsj.setSeconds(0);
        Date enter_day = new Date(firstEnterTime);
        Logger.e("tag_feed", "当天第一次进入 :" + enter_day.toString());
        if (enter_day.before(dbsj)) {
            Logger.e("tag_feed", "养肥时间 : 18点前");
        } else {
            Date fat_day = new Date(item.getFatenedLocalTime());
            Logger.e("tag_feed", "养肥时间 :" + fat_day.toString());
            faile = DateUtil.isSameDay(enter_day, fat_day) ? false : true;
        }
        return faile;
    }

    /**
     * Posts eventCodeAt to this class; executeEvent reloads the feed list and re-sorts the shelf
     * in response.
     */
    private void postFeedRefresh() {
        sendEvent(new Event(new EventType(BookShelfFragment.class.getName()), SettingService.eventCodeAt));
    }

    //按规则排序，并显示出来
    private void refreshFeedStatus() {
        // Re-sorts with the saved sort type; the sort result runs through showLoadedBooks, which
        // puts the feed books back into the list.
        int cgroupid = AccountUtils.getBookShelfSortType();
        sortBooks(cgroupid, false, false, "EVENT_WHAT_FEED_BACK_SHLEF_CHANGE");
    }

    /**
     * Runs once per install, according to the stored step-1 flag. Entry type 2 comes from the
     * batch add, which runs in edit mode, so toggling there leaves edit mode. All items are then
     * reset to unchecked and not editing before step 1 shows.
     */
    public void startFeedGuide(int enterType) {
        if (!AccountUtils.isFeedGuideStep1Shown()) {
            showFeedGuideStep1();
            if (enterType == 2) {
                toggleEditMode();
            }
            for (AdapterItem o : shelfAdapter.getItems()) {
                ShelfItemState state = (ShelfItemState) o.getState();
                state.setChecked(false);
                state.setEditing(false);
            }
            AccountUtils.setFeedGuideStep1Shown(true);
        }
    }

    /**
     * Step 1 covers the screen below the status bar. Dismissing it opens the sort menu and, 300 ms
     * later, step 2 on top of that menu.
     */
    public void showFeedGuideStep1() {
        if (feedGuideView != null) {
            feedGuideView.dismiss();
            feedGuideView = null;
        }
        dismissGuidePopup();
        View pop_view = inflater.inflate(R.layout.popup_feed_guide_step1, null, false);
        int width = SupperApplication.getScreenWidth();
        int height = SupperApplication.getScreenHeight();
        feedGuideView = new PopupWindow(pop_view, width, height, false);
        pop_view.findViewById(R.id.pop_feed_guide_setp1_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedGuideView.dismiss();
            }
        });
        feedGuideView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showSortPopup();
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFeedGuideStep2();
                    }
                }, 300);
            }
        });
        int top = DensityUtil.getStatusBarHeight(getActivity());
        pop_view.setPadding(0, top, 0, 0);
        feedGuideView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                R.color.trans_black_75)));
        feedGuideView.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        feedGuideView.setClippingEnabled(false);
        feedGuideView.showAtLocation(pop_view, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Shown at most once. Its content sits below the top bar and header: 48 dp + status bar + 90
     * dp + 4 px, so at a density of 2 with a 50 px status bar that is 96 + 50 + 180 + 4 = 330 px.
     * Tapping it restores popupWindow to the sort menu reference, so the next dismissPopup closes
     * the sort menu.
     */
    public void showFeedGuideStep2() {
        if (!AccountUtils.isFeedGuideStep2Shown()) {
            Logger.i("tag_feed", "getFeedGuideStep2()");
            int right = DensityUtil.dip2px(getActivity(), 15);
            int paddingTop1 = DensityUtil.dip2px(getActivity(), 48);
            int headerHeight = DensityUtil.dip2px(getActivity(), 90);
            int paddingTop2 = getTopOffset();
            int paddingTop = paddingTop1 + paddingTop2 + headerHeight + 4;
            dismissGuidePopup();

            View pop_view = inflater.inflate(R.layout.popup_feed_guide_step2, null, false);
            int width = SupperApplication.getScreenWidth();
            int height = SupperApplication.getScreenHeight();
            final PopupWindow sortMenu = popupWindow;
            popupWindow = new PopupWindow(pop_view, width, height, false);
            pop_view.findViewById(R.id.pop_feed_guide_setp2_ll)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            popupWindow = sortMenu;
                        }
                    });
            pop_view.setPadding(0, paddingTop, right, 0);
            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                    R.color.trans_black_50)));
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            popupWindow.setClippingEnabled(false);
            popupWindow.showAtLocation(pop_view, Gravity.NO_GRAVITY, 0, 0);
            AccountUtils.setFeedGuideStep2Shown(true);
        }
    }

    /**
     * Requests the BookSelfLeftAd slot and uses the first ad of the first list. The image is
     * downloaded into the cache directory under the MD5 of its URL and drawn as a GIF or a static
     * image by extension. It shows only on the root group, and a view event is logged as soon as
     * the download starts.
     */
    private void loadTopLeftAd() {
        List<String> keys = new ArrayList<>();
        keys.add("BookSelfLeftAd");
        new BannerFetchTask(getActivity(), keys) {
            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                Logger.e("loadTopLeftYYAd", "onException:" + e.getMessage());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                Logger.e("loadTopLeftYYAd", "onFinally");
                List<List<BannerItem2>> adLists = getResultLists();
                if (adLists != null && adLists.size() > 0) {
                    List<BannerItem2> ads = adLists.get(0);
                    if (ads != null && ads.size() > 0) {
                        BannerItem2 ad = ads.get(0);
                        if (ad != null) {
                            Logger.e("loadTopLeftYYAd", "onFinally:operateAd suc.");
                            leftTopAdView.setTag(ad);
                            String img = ad.getImg();
                            if (!StringUtil.isEmpty(img)) {
                                final boolean isGif = img.endsWith(".gif");
                                String cacheDir = BaseInit.getInstance().getCacheDir();
                                String path;
                                if (cacheDir.endsWith("/")) {
                                    path = cacheDir + HashUtil.toMd5(img);
                                } else {
                                    path = cacheDir + "/" + HashUtil.toMd5(img);
                                }
                                final String localPath = path;
                                new ImageDownloadTask(path, img) {
                                    @Override
                                    protected void onSuccess(Object object) {
                                        onDownloaded((Boolean) object);
                                    }

                                    protected void onDownloaded(Boolean result) {
                                        super.onSuccess(result);
                                        if (result != null && result) {
                                            try {
                                                adLoaded = true;
                                                if (isGif) {
                                                    GifDrawable drawable = new GifDrawable(localPath);
                                                    leftTopAdView.setImageDrawable(drawable);
                                                    Logger.e("loadTopLeftYYAd", "load suc is gif.");
                                                } else {
                                                    Uri uri = Uri.fromFile(new File(localPath));
                                                    leftTopAdView.setImageURI(uri);
                                                    Logger.e("loadTopLeftYYAd", "load suc is static.");
                                                }
                                                // 只在默认分组显示
                                                if (currentGroup.getGroupId() == defaultGroup.getGroupId()) {
                                                    leftTopAdView.setVisibility(View.VISIBLE);
                                                } else {
                                                    leftTopAdView.setVisibility(View.GONE);
                                                }
                                            } catch (Throwable e) {
                                                // Throwable: the GIF decoder's native library may fail to load
                                                Logger.e("loadTopLeftYYAd", "gif load fail:" + e.getMessage());
                                            }
                                        }
                                    }
                                }.execute();
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("config", ad);
                                UploadManager.addToDB(BookShelfFragment.this.createBehaviorEvent(ActionType.view, map,
                                        "导航栏左侧gif_button"));
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Handles the four group options by index, so its branches must follow the order of the labels
     * in showBookMenu.
     */
    private class GroupOptionListener implements DialogInterface.OnClickListener {

        List<Integer> groupIds = new ArrayList<Integer>();

        private BookBag group;

        public GroupOptionListener(BookBag group) {
            this.group = group;
            groupIds.add(group.getGroupId());
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                showGroup(group);
                reloadGroup(group);
            } else if (which == 1) {
                showInputDialog(getActivity(), "提示", "确认要删除"
                        + group.getGroupName() + "这个分组吗？不包括该分组里面的书籍",
                        new DeleteIdsConfirmListener(groupIds, false));
            } else if (which == 2) {
                showInputDialog(getActivity(), "提示", "确认要删除"
                        + group.getGroupName() + "这个分组吗？包括该分组里面的书籍",
                        new DeleteIdsConfirmListener(groupIds, true));
            } else if (which == 3) {
                editGroup(group);
            }
        }

    }

    /**
     * Handles book options by label text, so each menu can offer a different subset in any order.
     */
    private class BookOptionListener implements DialogInterface.OnClickListener {

        private Book book;

        View view;

        String[] options;

        public BookOptionListener(Book book, View view, String[] options) {
            this.book = book;
            this.view = view;
            this.options = options;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String content = options[which];
            if ("阅读".equals(content)) {
                openBook(book, view);
            } else if ("查看详情".equals(content)) {
                if (book.isDownloadBook()) {
                    String bookId = book.getBookID();
                    if (StringUtil.isEmpty(bookId)) {
                        return;
                    }
                    String fromWhere = BookShelfFragment.class.getSimpleName() + "_e_" + book.getBookTitle()
                            + "_" + book.getBookType().name() + "_" + book.getBookFrom();
                    startActivity(BookDetailsActivity.createIntent(getActivity(), bookId, book.getBookTitle(), fromWhere));
                } else {
                    Logger.d(tag, book.getBookTitle() + " is imported book");
                }
            } else if ("删除此书".equals(content)) {
                showInputDialog(getActivity(), "提示", "确认要删除"
                        + book.getBookTitle() + "这本书" + "吗？", new DeleteBookConfirmListener(
                        book));
            } else if ("分享".equals(content)) {
                bookShelfActivity.shareBook(book);
                bookShelfActivity.showShareDialog();
            } else if ("移动至其它分组".equals(content)) {
                List<String> bookIds = new ArrayList<String>();
                bookIds.add(book.getBookID());
                showMoveGroupDialog(bookIds);
            } else if ("加入养肥区".equals(content)) {
                addBookToFeed(book);
            }
        }

    }

    /**
     * Enters edit mode through toggleEditMode (it expects edit mode to be off) and marks every
     * item as editing; nothing is checked.
     */
    private void selectAll() {
        toggleEditMode();
        List<AdapterItem> allRowItems = shelfAdapter.getItems();
        for (AdapterItem rowItem : allRowItems) {

            ShelfItemState rowItemState = (ShelfItemState) rowItem.getState();
            rowItemState.setEditing(true);
        }
    }

    /**
     * Leaves edit mode through toggleEditMode (it expects edit mode to be on) and clears editing
     * and checked on every item.
     */
    private void deselectAll() {
        toggleEditMode();
        List<AdapterItem> allRowItems = shelfAdapter.getItems();
        for (AdapterItem rowItem : allRowItems) {
            ShelfItemState rowItemState = (ShelfItemState) rowItem.getState();
            rowItemState.setEditing(false);
            rowItemState.setChecked(false);
        }
    }

    /**
     * Redraws all rows and then recounts the delete button, which changes only in edit mode.
     */
    private void refreshAdapter(String desc) {
        if (this.shelfAdapter == null) {
            return;
        }
        String t1 = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        Logger.i(tag, "notifyItemChanged(1),from=" + desc + ",time=" + t1);
        shelfAdapter.notifyDataSetChanged();
        refreshDeleteButton();
    }

    /**
     * Redraws only the given range; the delete button is left as it is.
     */
    private void refreshItemRange(int pos, int size, String desc) {
        if (this.shelfAdapter == null) {
            return;
        }
        String t1 = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        Logger.i(tag, "notifyItemChanged(2),from=" + desc + ",time=" + t1);
        shelfAdapter.notifyItemRangeChanged(pos, size);
    }

    /**
     * Confirms and deletes with ignoreDelete true, the same value used for deleting a group
     * together with its books.
     */
    private void showDeleteConfirm(Activity activity, String title, String msg, final List<Integer> groupIds,
            final List<String> bookIds) {
        SupperActivity.showConfirmDialog(activity, title, msg, null, new DialogHelper.DialogResultListener() {
            @Override
            public void onOK(Bundle data) {
                deleteBooks(groupIds, bookIds, true);
            }

            @Override
            public void onCancel(Bundle data) {
            }
        });
    }

    private void setMainBarVisible(boolean visible) {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setMainBarVisible(visible);
        }
    }

    /**
     * Collects items that are both editing and checked, builds a "、"-joined list of group names
     * (groups A and B give "A、B"), and confirms once for everything. The message warns that the
     * contents of selected groups are deleted too.
     */
    private void deleteSelected() {
        ArrayList<AdapterItem> rowItems = shelfAdapter.getItems();
        final List<Integer> groupIds = new ArrayList<Integer>();
        final List<String> bookIds = new ArrayList<String>();
        StringBuilder deleteDirNames = new StringBuilder();
        for (AdapterItem rowItem : rowItems) {
            ShelfItemState state = (ShelfItemState) rowItem.getState();
            if (state.isEditing() && state.isChecked()) {
                if (rowItem.getData() instanceof BookBag) {
                    BookBag groupInfo = (BookBag) rowItem.getData();
                    deleteDirNames.append("、" + groupInfo.getGroupName());
                    groupIds.add(groupInfo.getGroupId());
                } else if (rowItem.getData() instanceof Book) {
                    Book book = (Book) rowItem.getData();
                    bookIds.add(book.getBookID());
                }

            }
        }

        if (deleteDirNames.length() > 0) {
            deleteDirNames.deleteCharAt(0);
        }

        int total = groupIds.size() + bookIds.size();

        if (total == 0) {
            ToastUtil.show(getActivity(), "请选择你要删除的项");
            return;
        }

        String msgTxt;
        msgTxt = "你确定要删除所选的" + total + "个项目吗?";
        if (groupIds.size() > 0) {
            msgTxt += "包括目录(" + deleteDirNames.toString() + ")中的子项也会被删除。";
        }
        showDeleteConfirm(getActivity(), "提示", msgTxt, groupIds, bookIds);
    }

    /**
     * Type 1 creates a group and type 2 renames the one given by a positive id. The name is
     * trimmed, the given book ids are moved with it, and the current group is reloaded afterwards.
     */
    private void createGroup(int groupId, String groupName, String tagId, List<String> movedBookIds) {
        // 1: create a new group, 2: update an existing group
        int type = 1;
        BookBag groupInfo = new BookBag(groupName.trim());
        if (groupId > 0) {
            type = 2;
            groupInfo.setGroupId(groupId);
            groupInfo.setTagId(tagId);
        }

        CreateBookGroupTask task = new CreateBookGroupTask(getActivity(), groupInfo, type, movedBookIds) {
            @Override
            protected void onSuccess(BookBag data) throws Exception {
                handleCreated((BookBag) data);
            }

            protected void handleCreated(BookBag groupInfo) throws Exception {
                reloadGroup(currentGroup);
            }
        };
        task.execute();
    }

    /**
     * If the first deleted book id matches the last-read book, ignoring case, the last-read slot
     * is cleared before the reload so it does not show a deleted book.
     */
    private void deleteBooks(List<Integer> groupIds, final List<String> bookIds, boolean ignoreDelete) {
        new DeleteBookTask(getActivity(), groupIds, bookIds, ignoreDelete) {
            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("正在删除...");
            }

            @Override
            protected void onSuccess(Void t) throws Exception {
                handleDeleted(t);
            }

            protected void handleDeleted(Void nothing) throws Exception {
                if (currentBook != null) {
                    if (bookIds != null && bookIds.size() > 0) {
                        if (bookIds.get(0).equalsIgnoreCase(currentBook.getBookID())) {
                            lastCoverUrl = null;
                            currentBook = null;
                        }
                    }
                }
                reloadGroup(currentGroup);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * A missing or non-positive moved count shows a failure toast; otherwise the current group is
     * reloaded.
     */
    private void moveBooks(List<String> bookIds, int toGroupId) {
        new MoveBooksTask(getActivity(), bookIds, toGroupId) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                handleMoved((Integer) data);
            }

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("正在移动...");
            }

            protected void handleMoved(Integer data) throws Exception {
                if (data == null || data <= 0) {
                    ToastUtil.show(BookShelfFragment.this.getActivity(), "移动失败！");
                } else {
                    reloadGroup(currentGroup);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Id 0 equals defaultGroup's id, so choosing this entry moves books back to the root shelf.
     */
    private BookBag createRootGroup() {
        BookBag rootGroupInfo = new BookBag("根目录");
        rootGroupInfo.setGroupId(0);
        return rootGroupInfo;
    }

    /**
     * Id −1 marks the "create a new group" entry that GroupChoiceListener recognises.
     */
    private BookBag createNewGroupItem() {
        BookBag rootGroupInfo = new BookBag();
        rootGroupInfo.setGroupId(-1);
        rootGroupInfo.setGroupName("移到新目录");
        return rootGroupInfo;
    }

    /**
     * Sort menu padded to sit below the top bar (48 dp + status bar) and 15 dp from the right. Its
     * entries route to onClick, and closing it turns the sort icon back.
     */
    private void showSortPopup() {
        this.dismissPopup();
        View v = inflater.inflate(R.layout.popup_book_sort, getPopupParent());
        int pendingHorizontal = DensityUtil.dip2px(getActivity(), 15);
        int pendingTop = DensityUtil.dip2px(getActivity(), 48) + getTopOffset();
        v.setPadding(0, pendingTop, pendingHorizontal, 0);
        int popupHeight = SupperApplication.getScreenHeight();
        v.findViewById(R.id.popup_book_sort_tv_sort_edit_book_shelf).setOnClickListener(this);
        v.findViewById(R.id.popup_book_sort_tv_sort_import_book).setOnClickListener(this);
        v.findViewById(R.id.popup_book_sort_tv_feed_pool).setOnClickListener(this);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, popupHeight, true);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(this.getResources(), (android.graphics.Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation_alpha);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                startRotationAnimation();
            }
        });
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(mGlobalView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Only edit mode shows a sort label: 4 → 最近阅读, 1 → 书名排序, 3 → 最近下载, 2 → 作者排序, anything else →
     * empty.
     */
    private void updateSortText(int sortType) {

        if (editMode) {
            String s = "";
            if (sortType == 4) {
                s = "最近阅读";
            } else if (sortType == 1) {
                s = "书名排序";
            } else if (sortType == 3) {
                s = "最近下载";
            } else if (sortType == 2) {
                s = "作者排序";
            }

            sortNameView.setText(s);
        }
    }

    /**
     * Returns the shared list itself; loadBuiltInBooks appends to it directly.
     */
    private List<Book> getBooks() {
        return this.bookList;
    }

    /**
     * Returns false without doing anything when a sort is marked running or no book list exists;
     * otherwise it starts the sort and returns true. saveSort stores the sort type first. More
     * than 200 books shows a dialog. The finally step always clears feedRunning, then loads
     * built-in books when ignoreOnlineSort is set, or online updates otherwise.
     */
    private boolean sortBooks(final int sortArg, boolean saveSort, final boolean ignoreOnlineSort,
            String fromFor) {
        Logger.i(tag, "sortBookList(),sortMethod=" + sortArg + ",callFrom=" + fromFor);
        if (this.busy) {
            return false;
        }
        if (saveSort) {
            AccountUtils.saveSortType(sortArg);
        }
        final List<Book> books = getBooks();
        if (books == null) {
            return false;
        }
        updateSortText(sortArg);

        new SortBookTask(getActivity(), books, sortArg) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                handleSortedBooks((List<Book>) data);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (getBookList() != null && getBookList().size() > 200) {
                    showProgressDialog("");
                }
            }

            protected void handleSortedBooks(List<Book> books) throws Exception {
                super.onSuccess(books);
                setMainBarVisible(editMode);

                showLoadedBooks(books, this.getFeedBooks());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                feedRunning = false;
                closeProgressDialog();
                try {
                    if (ignoreOnlineSort) {
                        loadBuiltInBooks();
                    } else {
                        loadOnlineBookUpdates();
                    }
                    shelfAdapter.bindRecyclerView(recyclerView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
        return true;
    }

    /**
     * Placeholder book with id DEFAULT, shown at the end of the list outside edit mode as the "add
     * books" tile.
     */
    private com.pelverix.model.Book createDefaultBook() {
        com.pelverix.model.Book result = new com.pelverix.model.Book();
        result.setBookID("DEFAULT");
        return result;
    }

    /**
     * Rebuilds the adapter in order: groups (root only), sorted books, then feed books inserted
     * from position min(total, 2), then the placeholder unless in edit mode. Example: 3 groups, 5
     * books and 2 feed books put the feed books at positions 2 and 3, pushing the third group
     * down. The last-read slot is reloaded afterwards.
     */
    private void showLoadedBooks(List<com.pelverix.model.Book> books, List<Book> feedBooks) {
        if (books == null) {
            books = new ArrayList<Book>();
        }
        this.shelfAdapter.clearItems();
        int groupSize = 0;
        // 只显示根目录的时候
        if (currentGroup.getGroupId() == defaultGroup.getGroupId()) {
            if (groupList != null && groupList.size() > 0) {
                groupSize = groupList.size();
                for (BookBag groupInfo : groupList) {
                    this.shelfAdapter.addItem(groupInfo, new ShelfItemState(editMode, false));
                }
            }
        }
        int bookSize = books.size();
        for (com.pelverix.model.Book book : books) {
            this.shelfAdapter.addItem(book, new ShelfItemState(editMode, false));
        }

        if (feedBooks != null && feedBooks.size() > 0) {
            int index = Math.min(bookSize + groupSize, 2);
            for (com.pelverix.model.Book book : feedBooks) {
                this.shelfAdapter.insertItem(index, book, new ShelfItemState(editMode, false));
                index += 1;
            }
        }

        if (!editMode) {
            com.pelverix.model.Book defaultBook = createDefaultBook();
            this.shelfAdapter.addItem(defaultBook, new ShelfItemState(editMode, false));
        }
        countBannerLoaded();
        this.refreshAdapter("onLoadSuccess()");
        loadLastReadBook();
    }

    /**
     * Bottom popup for adding books; the dim text layer behind it appears with it and fades out
     * when it is dismissed.
     */
    private void showAddPopup() {
        this.dismissPopup();
        View v = inflater.inflate(R.layout.popup_book_shelf_add, getPopupParent());
        v.findViewById(R.id.popup_book_shelf_add_import_local).setOnClickListener(this);
        v.findViewById(R.id.popup_book_shelf_add_download_more).setOnClickListener(this);
        v.findViewById(R.id.popup_book_shelf_add_wifi_upload_2).setOnClickListener(this);
        v.findViewById(R.id.popup_book_shelf_add_import_from_yun).setOnClickListener(this);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(this.getResources(), (android.graphics.Bitmap) null));
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                setTipsVisible(false);
            }
        });
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        setTipsVisible(true);
    }

    /**
     * Fades only on an actual change, so repeated calls do not restart the animation.
     */
    private void setTipsVisible(boolean visible) {

        if (visible) {
            if (popupBgText.getVisibility() != View.VISIBLE) {
                popupBgText.setVisibility(View.VISIBLE);
                AnimationUtil.fadeIn(popupBgText, null);
            }
        } else {
            if (popupBgText.getVisibility() != View.GONE) {
                popupBgText.setVisibility(View.GONE);
                AnimationUtil.fadeOut(popupBgText, null);
            }
        }
    }

    /**
     * Shows the connected SSID and the upload address after the Wi-Fi server has started;
     * dismissing it hides the dim layer.
     */
    private void showWifiUploadPopup(String address) {
        this.dismissPopup();
        View v = inflater.inflate(R.layout.popup_upload_wifi_new, getPopupParent());
        v.findViewById(R.id.popup_upload_wifi_btn_cancel).setOnClickListener(this);
        ((TextView) v.findViewById(R.id.popup_upload_wifi_tv_name)).setText(String.format("已连接WiFi:%s", getWifiSsid()));
        ((TextView) v.findViewById(R.id.popup_upload_wifi_type_tv_name))
                .setText("请确保手机与电脑在同一局域网下\n上传书籍过程中请勿关闭此页面");
        ((TextView) v.findViewById(R.id.popup_upload_wifi_tv_address)).setText(address);

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(this.getResources(), (android.graphics.Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                setTipsVisible(false);
            }
        });
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        setTipsVisible(true);
    }

    /**
     * Shown instead of the Wi-Fi popup when the phone is not on Wi-Fi; it offers the data-line
     * upload screen.
     */
    private void showUploadDataPopup() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.popup_upload_data_line, null);
        v.findViewById(R.id.popup_upload_data_line_btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.popup_upload_data_line).setOnClickListener(this);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(this.getResources(), (android.graphics.Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                dismissPopup();
            }
        });
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Returns an empty string when the SSID cannot be read.
     */
    private String getWifiSsid() {
        String result = "";
        try {
            Context app = getActivity().getApplicationContext();
            WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            result = wifiInfo.getSSID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null, so popup layouts are inflated without a parent and the root's layout
     * attributes are not applied.
     */
    private ViewGroup getPopupParent() {
        return null;
    }

    /**
     * Registers as page "0" and starts page stats when this tab is current. It then restyles the
     * open-book animation, shows the red dot if any read-point flag is set, refreshes the avatar
     * and banner, and requests online updates, which are throttled hourly per group.
     */
    @Override
    public void onResume() {
        super.onResume();
        com.pelverix.activity.MainActivity activity = (com.pelverix.activity.MainActivity) getActivity();
        if (activity != null) {
            activity.registerPage("0", this);
        }

        if (activity != null) {
            if (activity.getCurrentTab() == this.getTabIndex()) {
                StatUploader.onResume(this);
            }
        }

        this.loadBackground();
        try {
            boolean hasBanner = AccountUtils.hasReadPointTip();
            boolean refresh = AccountUtils.hasNewReadPoint();
            if (!hasBanner && !refresh) {
                readPointTip.setVisibility(View.GONE);
            } else {
                readPointTip.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            loadUserIcon((User) null);
            hideBannerIfNeeded();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (shelfAdapter != null) {
            try {
                loadOnlineBookUpdates();
                shelfAdapter.bindRecyclerView(recyclerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stats are reported only when this tab is current, and the page registration is always
     * removed.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (activity.getCurrentTab() == this.getTabIndex()) {
                StatUploader.onPause(this, StatUploader.get_act_sr(AppPage.shu_jia.name(), getStatParams()));
            }
        }
        if (activity != null) {
            activity.unregisterPage("0");
        }
    }

    /**
     * The first back press leaves edit mode, the next one returns from a group to the root shelf;
     * otherwise the key is passed on.
     */
    @Override
    public boolean onBackKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (this.editMode) {
                this.deselectAll();
                return true;
            }
            if (this.currentGroup.getGroupId() != this.defaultGroup.getGroupId()) {
                this.resetToAllGroup();
                return true;
            }
        }
        return false;
    }

    private void showInputDialog(Activity activity, String title, String hint, DialogHelper.DialogResultListener listener) {
        SupperActivity.showConfirmDialog(activity, title, hint, null, listener);
    }

    private void editGroup(final BookBag mGroup) {
        showGroupDialog(mGroup, null);
    }

    /**
     * A null group means "new group": its id is −1 and a name is required. A rename falls back to
     * the old name when the input is empty. bookIds are moved into the created group.
     */
    private void showGroupDialog(BookBag mGroup, final List<String> bookIds) {
        Bundle dataBundle = new Bundle();
        String hintText = "";
        String editText = "";
        String textTitle = "";
        if (mGroup != null) {
            dataBundle.putInt("group_id", mGroup.getGroupId());
            dataBundle.putString("group_name", mGroup.getGroupName());
            dataBundle.putString("bag_id", mGroup.getTagId());
            textTitle = "重命名";
            editText = mGroup.getGroupName();
        } else {
            hintText = "请输入分组名称";
            dataBundle.putInt("group_id", -1);
            dataBundle.putString("group_name", "请输入分组名称");
            textTitle = "新建分组";
        }
        SupperActivity.showEditDialog(getActivity(), textTitle, hintText, editText, dataBundle, new DialogHelper.DialogResultListener() {
            @Override
            public void onOK(Bundle bundle) {
                String etName = bundle.getString("et_content");
                int groupId = bundle.getInt("group_id");
                String strTagId = bundle.getString("bag_id");
                String strGroupName = bundle.getString("group_name");
                if (groupId == -1 && StringUtil.isEmpty(etName)) {
                    ToastUtil.show(getActivity(), "请输入分组名称");
                } else {
                    String groupName = etName;
                    if (!StringUtil.isNotEmpty(etName)) {
                        groupName = strGroupName;
                    }
                    createGroup(groupId, groupName, strTagId, bookIds);
                }
            }

            @Override
            public void onCancel(Bundle bundle) {

            }
        });
    }

    /**
     * Lists the other groups, then the root entry when inside a group, then the new-group entry
     * last; GroupChoiceListener indexes this same list.
     */
    private void showMoveGroupDialog(final List<String> bookIds) {
        List<BookBag> groups = new ArrayList<>();
        if (this.groupList != null && this.groupList.size() > 0) {
            for (BookBag g : this.groupList) {
                if (currentGroup.getGroupId() == g.getGroupId())
                    continue;
                groups.add(g);
            }
        }
        if (this.currentGroup.getGroupId() != this.defaultGroup.getGroupId()) {
            BookBag rootGroup = createRootGroup();
            groups.add(rootGroup);
        }

        BookBag newBag = createNewGroupItem();
        groups.add(newBag);

        AlertDialogFactory.Builder builder = AlertDialogFactory.Builder.create(getActivity());
        builder.setTitle("请选择分组");
        String[] items;
        items = new String[groups.size()];
        int i = 0;
        for (BookBag b : groups) {
            items[i] = b.getGroupName();
            i++;
        }

        builder.setItems(items, new GroupChoiceListener(bookIds, groups));
        builder.setNegativeButton("取消", null);
        builder.show();

    }

    /**
     * Returns null until loadOnlineBookUpdates has fetched this book.
     */
    public static BookGroupInfo getOnlineBookInfo(String bookID) {
        return onlineBookInfoMap.get(bookID);
    }

    /**
     * Requests update info for the open group's distinct ONLINE books plus the last-read book, at
     * most once per hour per group. The time is recorded before the request, so a failed request
     * also waits an hour. Only the first 12 books are checked for new chapters. Example: root with
     * 3 groups and 20 items refreshes rows 3 to 14, that is min(17, 12) = 12 rows.
     */
    private void loadOnlineBookUpdates() {
        if (shelfAdapter == null || recyclerView == null) {
            return;
        }

        final long loadMillons = System.currentTimeMillis();
        String groupID = (currentGroup != null ? currentGroup.getGroupId() : defaultGroup.getGroupId()) + "";
        AtomicLong lastLoad = loadCounts.get(groupID);
        if (lastLoad != null) {
            // 1小时内不重复加载
            long diff = Math.abs(loadMillons - lastLoad.get());
            if (diff < 1000 * 60 * 60) {
                return;
            }
        }


        List<Book> bs = new ArrayList<Book>();

        Map<String, String> bookIDs = new HashMap<String, String>();

        List<Book> booksTmp = getBooks();

        if (booksTmp != null && booksTmp.size() > 0) {
            for (Book book : booksTmp) {
                if (book.getBookType() == Book.BookType.ONLINE) {
                    String bid = book.getBookID();
                    if (!bookIDs.containsKey(bid)) {
                        bs.add(book);
                        bookIDs.put(bid, "-");
                    }
                }
            }
        }
        if (currentBook != null && currentBook.getBookType() == Book.BookType.ONLINE) {
            String bid = currentBook.getBookID();
            if (!bookIDs.containsKey(bid)) {
                bs.add(currentBook);
                bookIDs.put(bid, "-");
            }
        }
        if (bs.size() > 0) {
            loadCounts.put(groupID, new AtomicLong(loadMillons));
            final int maxCount = 12;
            final List<Integer> updatedIndexes = new ArrayList<Integer>();
            new OnlineBookInfoTask(getActivity(), bs) {
                @Override
                protected Object run() throws Exception {
                    return fetchInfoMap();
                }

                @Override
                protected Map<String, BookGroupInfo> fetchInfoMap() throws Exception {
                    // Runs on the worker thread; the feed-status update is posted back to the UI
                    // thread because it changes views and posts events.
                    Map<String, BookGroupInfo> mResult = super.fetchInfoMap();
                    if (mResult != null && mResult.size() != 0) {
                        onlineBookInfoMap.putAll(mResult);
                        List<Book> bks = getBooks();
                        if (bks != null && bks.size() > 0) {
                            int idx = 0;
                            for (Book book : bks) {
                                if (hasChapterUpdate(book)) {
                                    updatedIndexes.add(idx);
                                }
                                idx++;
                                if (idx >= maxCount) {
                                    break;
                                }
                            }
                            setHasUpdate(updatedIndexes.size() > 0);
                        }
                        postRunOnUi(new UITask() {
                            @Override
                            public void run() {
                                try {
                                    updateFeedStatus(onlineBookInfoMap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    return mResult;
                }

                @Override
                protected boolean isOpened() {
                    return false;
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    countBannerLoaded();
                    if (currentBook != null) {
                        refreshLastRead(currentBook);
                    }
                    if (updatedIndexes.size() > 0 && updatedIndexes.size() > 0) {
                        try {
                            int beginIdx = currentGroup.getGroupId() == defaultGroup.getGroupId() && groupList != null ? groupList.size() : 0;
                            int count = shelfAdapter.getItemCount() - beginIdx;
                            if (count < 0) {
                                count = 0;
                            } else {
                                if (count > maxCount) {
                                    count = maxCount;
                                }
                            }
                            refreshItemRange(Math.max(0, beginIdx), count, "loadUpdateFlagByOnLineBook");
                            refreshDeleteButton();
                        } catch (Exception e) {
                            refreshAdapter("loadUpdateFlagByOnLineBook");
                        }
                    }
                }
            }.execute();

        }

    }

    /**
     * Logs a view of the today's-pick slot and then loads the recommendation. A result counts only
     * when its id is not in the already-recommended list and it has an image URL; otherwise the
     * placeholder is shown.
     */
    private void loadRecommendBook() {
        // 今日必读统计
        UploadManager.addToDB(this.createBehaviorEvent(ActionType.view, null, "今日必读_button"));
        // 请求
        BaseRoboAsyncTask<RecommendItem> baseRoboAsyncTask = new BaseRoboAsyncTask<RecommendItem>(getActivity()) {
            @Override
            protected RecommendItem run() throws Exception {
                return loadTodayBanner();
            }

            @Override
            protected boolean isOpened() {
                return false;
            }

            @Override
            protected void onSuccess(RecommendItem recommendItem) throws Exception {
                applyBanner(recommendItem);
            }

            /**
             * 获取书籍的推荐信息
             */
            protected RecommendItem loadTodayBanner() throws Exception {
                //是否有每日必读推荐
                try {
                    BookService bookService = new BookService();
                    ShelfRecommendation shelfRecommendation = bookService.getRecommendation();

                    if (shelfRecommendation != null) {
                        // 已推荐过的不再推荐
                        List<String> exclude = SpecialBookHelper.getRecommendIds();
                        RecommendItem ri = shelfRecommendation.getInfo();
                        if (ri != null && !exclude.contains(ri.getRecommendId()) && StringUtil.isNotEmpty(ri.getImageUrl())) {
                            return ri;
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void applyBanner(RecommendItem recommendItem) throws Exception {
                super.onSuccess(recommendItem);
                refreshTodayBanner(recommendItem);
            }
        };
        baseRoboAsyncTask.execute();
    }

    /**
     * Loads the shelf-tag recommendation for the cover slot; a null result falls back to the local
     * free-today item.
     */
    private void loadShelfTag() {
        BaseRoboAsyncTask<RecommendItem> baseRoboAsyncTask = new BaseRoboAsyncTask<RecommendItem>(getActivity()) {
            @Override
            protected RecommendItem run() throws Exception {
                return loadShelfTagItem();
            }

            @Override
            protected boolean isOpened() {
                return false;
            }

            @Override
            protected void onSuccess(RecommendItem recommendItem) throws Exception {
                applyShelfTag(recommendItem);
            }

            /**
             * 获取书架标签推荐
             */
            protected RecommendItem loadShelfTagItem() throws Exception {
                RecommendItem rd = null;
                try {
                    BookService bookService = new BookService();
                    ShelfRecommendation shelfRecommendation = bookService.getShelfRecommendation();
                    if (shelfRecommendation != null) {
                        rd = shelfRecommendation.getShelfTag();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return rd;
            }

            protected void applyShelfTag(RecommendItem recommendItem) throws Exception {
                super.onSuccess(recommendItem);
                refreshRecommendBanner(recommendItem);
            }
        };
        baseRoboAsyncTask.execute();
    }

    /**
     * Runs once per instance. Built-in books are appended to bookList and the shelf is re-sorted,
     * which is not a forced sort, so that sort ends by loading online updates. This task's finally
     * requests them too.
     */
    private void loadBuiltInBooks() {
        if (builtInLoading.get()) {
            return;
        } else {
            builtInLoading.set(true);
            BuildInBookLoadTask task = new BuildInBookLoadTask(getActivity()) {
                @Override
                protected void onSuccess(List<Book> books) throws Exception {
                    appendBuiltIn(books);
                }

                protected void appendBuiltIn(List<Book> books) throws Exception {
                    super.onSuccess(books);
                    if (books == null || books.size() == 0) {
                        return;
                    }
                    if (!isActive()) {
                        return;
                    }
                    List<Book> tmpBooks = getBooks();
                    if (tmpBooks != null) {
                        tmpBooks.addAll(books);
                    }
                    int sortType = AccountUtils.getBookShelfSortType();
                    sortBooks(sortType, false, false, "loadBuiltInBook()");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    loadOnlineBookUpdates();
                }
            };
            task.execute();
        }
    }

    /**
     * Only ONLINE books with write status 101 or 102 can have updates. The local update time is
     * parsed from millis, "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss" or a leading "yyyy-MM-dd".
     * If that fails, it falls back to download time minus the cache time, then to the book's own
     * converted time minus the cache time. The result is true when the server's chapter time is
     * later.
     */
    public static boolean hasChapterUpdate(Book book) {
        if (onlineBookInfoMap == null || onlineBookInfoMap.size() == 0 || book == null || book.getBookType() != Book.BookType.ONLINE
                || (book.getWritestatus() != 101 && book.getWritestatus() != 102)) {
            return false;
        }

        //在线图书
        String bookID = book.getBookID();
        BookGroupInfo info = onlineBookInfoMap.get(bookID);

        if (info == null) {
            return false;
        }

        String lastUpdate = book.getLastUpdateTimeForOnLine();
        long bookUpdate = 0L;

        try {
            if (StringUtil.isNotEmpty(lastUpdate)) {
                if (lastUpdate.matches("\\d+")) {
                    bookUpdate = Long.parseLong(lastUpdate);
                } else if (lastUpdate.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                    bookUpdate = DateUtil2.getMillonsByDateStr(lastUpdate, "yyyy-MM-dd HH:mm:ss");
                } else if (lastUpdate.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                    bookUpdate = DateUtil2.getMillonsByDateStr(lastUpdate, "yyyy/MM/dd HH:mm:ss");
                } else if (lastUpdate.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                    bookUpdate = DateUtil2.getMillonsByDateStr(lastUpdate.substring(0, 10), "yyyy-MM-dd");
                } else {
                    bookUpdate = 0l;
                }
            }

            UploadConfig config = null;
            if (bookUpdate <= 0 && book.getDownloadTime() > 0) {
                config = AccountUtils.getUploadConfig();
                bookUpdate = book.getDownloadTime() - config.getBookCacheTime();
            }

            if (bookUpdate <= 0) {
                if (config == null) {
                    config = AccountUtils.getUploadConfig();
                }
                bookUpdate = book.convertToLongByBookLastUpdateTime() - config.getBookCacheTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info.getChapterUpdateDate() > bookUpdate;
    }

    /**
     * Same gate as hasChapterUpdate but compares the server's last update date with the book's
     * converted update time; the book must not be null.
     */
    public static boolean hasBookUpdate(Book book) {

        if (onlineBookInfoMap == null || onlineBookInfoMap.size() == 0 || book.getBookType() != Book.BookType.ONLINE
                || (book.getWritestatus() != 101 && book.getWritestatus() != 102)) {
            return false;
        }

        String bookID = book.getBookID();

        BookGroupInfo info = onlineBookInfoMap.get(bookID);
        if (info == null) {
            return false;
        }

        long bookUpdate = book.convertToLongByBookLastUpdateTime();
        return info.getLastUpdateDate() > bookUpdate;
    }

    /**
     * 0 when the cache is empty or has no entry for the book.
     */
    public static long getChapterUpdateDate(String bookID) {
        if (onlineBookInfoMap == null || onlineBookInfoMap.size() == 0) {
            return 0L;
        }
        BookGroupInfo info = onlineBookInfoMap.get(bookID);
        return info == null ? 0L : info.getChapterUpdateDate();
    }

    /**
     * Called by the Wi-Fi server after an upload. Font files (.ttf, .otf, .ttc) are ignored; other
     * non-empty files are imported silently, then the shelf reloads, or retries later while a load
     * is running.
     */
    @Override
    public void onFileImported(String bookTitle, String path) {
        Logger.i(tag, "fn:" + bookTitle + ",path:" + path);
        if (!bookTitle.toLowerCase().endsWith(".ttf") && !bookTitle.toLowerCase().endsWith(".otf") && !bookTitle.toLowerCase().endsWith(".ttc")) {
            File bookFile = new File(path);
            if (bookFile.exists() && bookFile.length() > 0) {
                List<File> fs = new ArrayList<File>();
                fs.add(bookFile);
                ImportBookTask importBookTask = new ImportBookTask(getActivity(), fs, null) {
                    @Override
                    protected void onSuccess(Void aVoid) throws Exception {
                        onImported(aVoid);
                    }

                    protected void onImported(Void aVoid) throws Exception {
                        if (feedRunning) {
                            sendEmptyMessageDelayed(-102, 2000L);
                        } else {
                            reloadGroup(currentGroup);
                        }
                    }
                };
                importBookTask.setSilent(true);
                importBookTask.execute();
            }

        }
    }

    /**
     * JSON list of Wi-Fi-uploaded books, or null when there are none or the query fails.
     */
    @Override
    public String getWifiUploadBookList() {
        List<Map<String, String>> books = null;
        try {
            books = bookDao.getBookListByWifiUpload();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return books == null || books.size() == 0 ? null : GsonUtil.getGson().toJson(books);
    }

    /**
     * Deletes the Wi-Fi-uploaded book with this title, skipping font files, and reloads the
     * current group after the delete.
     */
    @Override
    public void onBookDeletedByWifi(String bookTitle) {
        if (bookTitle.toLowerCase().endsWith(".ttf") || bookTitle.toLowerCase().endsWith(".otf") || bookTitle.toLowerCase().endsWith(".ttc")) {
            return;
        }

        Book book = null;
        try {
            book = bookDao.getBookByWifiAndTitle(bookTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (book != null) {
            List<String> delBooks = new ArrayList<String>();
            delBooks.add(book.getBookID());
            DeleteBookTask deleteBookTask = new DeleteBookTask(getActivity(), null, delBooks, false) {
                @Override
                protected void onSuccess(Void aVoid) throws Exception {
                    onDeleted(aVoid);
                }

                protected void onDeleted(Void aVoid) throws Exception {
                    reloadGroup(currentGroup);
                }
            };
            deleteBookTask.execute();
        }
    }

    /**
     * Returns the book's cover file if it exists, else its temporary import file, else null; font
     * titles always return null.
     */
    @Override
    public String getBookFilePath(String bookTitle) {
        if (bookTitle.toLowerCase().endsWith(".ttf") || bookTitle.toLowerCase().endsWith(".otf") || bookTitle.toLowerCase().endsWith(".ttc")) {
            return null;
        }

        Book book = null;
        try {
            book = bookDao.getBookByWifiAndTitle(bookTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (book != null) {
            String coverPath = AnalyticsUtil.getCoverPath(book);
            if (FileUtil.fileExist(coverPath)) {
                return coverPath;
            }
            String tmpPath = book.getTmpImportFilePath();
            if (FileUtil.fileExist(tmpPath)) {
                return tmpPath;
            }
        }

        return null;
    }

    private void showDefaultGroup() {
        reloadGroup(defaultGroup);
    }

    /**
     * On special ROMs it creates and opens a group named after the app string; otherwise it loads
     * the open group while ignoring feedRunning. The four recommendation and ad loads start in
     * parallel afterwards.
     */
    private void initData() {

        if (AppUtils.isSpecialRom()) {
            String name = getResources().getString(R.string.act_name);
            createGroup(name);
        } else {
            loadGroupBooks(currentGroup, true, true);
        }
        loadRecommendBook();
        loadShelfTag();
        loadShelfBanner();
        loadTopLeftAd();
    }

    private void createGroup(final String groupName) {
        final BookBag bookBag = new BookBag(groupName);
        CreateBookGroupTask task = new CreateBookGroupTask(getActivity(), bookBag, 1, null) {

            @Override
            protected void onSuccess(BookBag bookBags) throws Exception {
                onGroupCreated(bookBags);
            }

            protected void onGroupCreated(BookBag b) throws Exception {
                super.onSuccess(b);
                showGroup(b);
                reloadGroup(b);
            }
        };
        task.execute();
    }

    /**
     * Sends the reload-shelf event to this class's location through the application's default
     * sender.
     */
    private static void sendReloadEvent() {
        Event event = new Event(SupperActivity.findLocation(BookShelfFragment.class), SettingService.eventCodeReloadShelf);
        BaseApplication.getDefaultMessageSender().sendEvent(event);
    }

    /**
     * Central click dispatcher for the header, top bar, popups, banner and edit bar. Views are
     * matched by identity or by id, because popup views are not kept in fields.
     */
    @Override
    public void onClick(View v) {
        if (v == anchorView){
            if (currentBook != null){
                openBook(currentBook, anchorView);
                setCurrentBookId(currentBook.getBookID());
                UploadManager.addToDB(createBehaviorEvent(ActionType.click, buildBookStatMap(currentBook),"最近阅读_button"));
                String alias="Shelf_Recently_Read_Click";
                String evt="《" + currentBook.getBookTitle() + "》";
                AppUtils.onEvent(alias,evt);
            }else{
                String key=ActionType.click.name()+"_逛逛书城_button";
                if(!isBookMarked(key)){
                    UploadManager.addToDB(createBehaviorEvent(ActionType.click, null,"逛逛书城_button"));
                    markBookPending(key);
                }
                selectMainTab();
            }
        }else if (v == bgImage2) {
            UploadManager.addToDB(createBehaviorEvent(ActionType.click, null,"今日必读_button"));
            // Today's pick needs a network; with an item loaded, the screen is snapshotted and its
            // landing page opened, otherwise the daily reading list opens.
            if (!NetworkUtil.isAvailable(getActivity())) {
                ToastUtil.show(getActivity(), "网络无连接，请检查网络!");
                return;
            }
            if(pendingItem !=null) {
                showTodayLandAsync(pendingItem);
                return;
            }
            startActivity(TodayReadingActivity.createIntent(getActivity()));
        } else if (v==coverRecommendIcon) {
            if(coverRecommendBook==null){
                coverRecommendBook = buildFreeTodayTip();
            }
            openTodayLand(coverRecommendBook);
            UploadManager.addToDB(createBehaviorEvent(ActionType.click, coverRecommendBook,"书封推荐位_button"));
            String alias="Shelf_Cover_Rec_Click";
            String event=coverRecommendBook.getTitle();
            AppUtils.onEvent(alias,event);
        }else if (v.getId() == R.id.popup_book_sort_tv_sort_import_book) {
            showAddPopup();
        }  else if (v == sortNameView) {
            // Cycles the sort type 4 → 1 → 3 → 4 and saves it; any other saved value, such as 2,
            // jumps to 4. Example: current 1 gives 3.
            int current = AccountUtils.getBookShelfSortType();
            SparseArray<Integer> sparseArray = new SparseArray<Integer>();
            sparseArray.put(4, 1);
            sparseArray.put(1, 3);
            sparseArray.put(3, 4);
            boolean force = true;
            sortBooks(sparseArray.get(current, 4), force, false, "顶部");
        }  else if (v == avatarView || v==messageCenterLayout) {
            FragmentActivity act = getActivity();
            if (act instanceof MainActivity) {
                ((MainActivity) act).openUserCenter();
                HashMap<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("Person_PV", "Bookshelf");
                AppUtils.onEvent(getActivity(), "Person_PV", mapParams);
            }
        } else if (v == searchIcon) {
            startActivity(BookSearchActivity.createIntent(getActivity(), true, "书架"));
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Search_PV", "Shelf");
            AppUtils.onEvent(getActivity(), "Search_PV", params);
        } else if (v == this.readingRecordView) {
            startActivity(MyReadingRecordActivity.createIntent(getActivity(), BookShelfFragment.class
                    .getSimpleName()));
            UploadManager.addToDB(createBehaviorEvent(ActionType.click, null,"阅读记录_button"));
        } else if (v == popupBgText) {
            if (popupWindow == null || !popupWindow.isShowing()) {
                setTipsVisible(false);
            }
        } else if (v.getId() == R.id.popup_book_sort_tv_sort_edit_book_shelf) {
            dismissPopup();
            selectAll();
            AppUtils.onEvent(getActivity(),"Shelf_Menu_Edit");
        } else if (v == this.selectAllItem) {
            // Selects or clears every book except the placeholder. Groups are counted only if
            // already selected, because this loop never changes their state.
            boolean selectAll = false;
            if ("全选".equals(selectAllItem.getText().toString())) {
                selectAllItem.setText("取消");
                selectAll = true;
            } else {
                selectAllItem.setText("全选");
                selectAll = false;
            }

            int selectCount = 0;

            List<AdapterItem> cList = shelfAdapter.getItems();
            for (AdapterItem c : cList) {
                ShelfItemState _as = (ShelfItemState) c.getState();
                if (c.getData() instanceof Book) {
                    Book b = (Book) c.getData();
                    // 默认那一项 在编辑模式不要选中
                    if ("DEFAULT".equals(b.getBookID())) {
                        _as.setSelected(false);
                    } else {
                        _as.setSelected(selectAll);
                        if (selectAll) {
                            selectCount++;
                        }
                    }
                } else if (c.getData() instanceof BookBag) {
                    if (c.getState() != null && _as.isSelected()) {
                        selectCount++;
                    }
                }
 
            }

            if (selectCount > 0) {
                this.deleteButton.setText("删除  (" + selectCount + ")");
            } else {
                this.deleteButton.setText("删除");
            }

            refreshAdapter("tvSelectAll");

        } else if (v == this.finishedButton) {
            deselectAll();
        }else if (v == this.deleteButton) {
            deleteSelected();
        }else if (v == this.addFeedIcon) {
            addSelectedToFeedArea();
        } else if (v == this.moveButton) {

            List<String> bookIds = new ArrayList<String>();

            List<AdapterItem> cList = shelfAdapter.getItems();
            for (AdapterItem c : cList) {
                // Only selected books can be moved; selected groups are ignored here.
                if (!(c.getData() instanceof Book)) continue;
                ShelfItemState _as = (ShelfItemState) c.getState();
                Book b = (Book) c.getData();
                if (_as.isSelected()) bookIds.add(b.getBookID());
            }

            if (bookIds.size() == 0) {
                ToastUtil.show(getActivity(), "请先选择书籍");
                return;
            }

            showMoveGroupDialog(bookIds);
        } else if (v == this.sortButton) {
            startRotateAnimation();
            showSortPopup();
            AppUtils.onEvent(getActivity(),"Shelf_Menu");
        } else if (v.getId() == R.id.popup_book_shelf_add_import_local) {
            dismissPopup();
            startActivity(FileBrowserActivity.createIntent(getActivity(),currentGroup.getGroupId()));
        } else if (v.getId() == R.id.popup_book_shelf_add_import_from_yun) {
            dismissPopup();
            startActivity(UserCloudBookShelfCategoryActivity.createIntent(getActivity()));

        } else if (v.getId() == R.id.popup_book_shelf_add_download_more) {
            dismissPopup();
            ((MainActivity) getActivity()).selectTab(1);
        } else if (v.getId() == R.id.popup_book_shelf_add_wifi_upload_2) {
            if (NetworkUtil.isWifi(getActivity())) {
                // Clears the dismiss listener first so closing the add popup keeps the dim layer;
                // the Wi-Fi start event then shows the upload popup or hides the layer on failure.
                if(popupWindow!=null) popupWindow.setOnDismissListener(null);
                WifiUploadService.startUpload(this,getActivity());
                dismissPopup();
            }else{
                showUploadDataPopup();
            }
            AppUtils.onEvent(getActivity(),"Shelf_Menu_Wifi");
        } else if (v.getId() == R.id.popup_upload_wifi_btn_cancel) {
            dismissPopup();
            WifiUploadService.stopUpload(getActivity());
        } else if (v == backIcon) {
            resetToAllGroup();
        } else if (v.getId() == R.id.popup_upload_data_line_btn_cancel) {
            dismissPopup();
        } else if (v.getId() == R.id.popup_upload_data_line) {
            dismissPopup();
            startActivity(DataLineUploadActivity.createLaunchIntent((Context) getActivity()));
        }else if (v == bannerCloseLayout) {
            try {
                // Removing the header also stops flips, and the closed state is stored through
                // AccountUtils.
                removeBannerHeader();
                String alias = "Shelf_Banner_Close";
                AccountUtils.setShelfBannerClosed();
                AppUtils.onEvent(alias);
                UploadManager.addToDB(createBehaviorEvent(ActionType.click, null,"banner_关闭_button"));
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }else if (v.getId() == R.id.layout_shelf_ad_banner_content_banner_layout) {
            if(banner!=null) {
                LandInfo land = banner.getLand();
                if (land != null) {
                    land.setSf(ErrorRecord.createTitleMap("004", banner.getTitle()));
                    land.setTempIntentData(buildStatParams());
                    AdvertNavigator.navigate(getActivity(), land);
                    UploadManager.addToDB(createBehaviorEvent(ActionType.click, banner,"banner_button"));
                    String source="运营配置";
                    HashMap<String,String> atts=new HashMap<String,String>(2);
                    atts.put("config", GsonUtil.getGson().toJson(banner));
                    atts.put("source",source);
                    String id="Shelf_Banner_Click";
                    AppUtils.onEvent(getActivity(),id,atts);
                }
            }
        }else if (v.getId() == R.id.layout_shelf_ad_banner_content_coupon_layout) {
            startActivity(FreeLimitActivity.createIntent(getActivity()));
            UploadManager.addToDB(createBehaviorEvent(ActionType.click, null,"banner_button").addParamForAction("title","优惠"));
            String source="运营配置";
            HashMap<String,String> atts=new HashMap<String,String>(2);
            atts.put("config","优惠");
            atts.put("source",source);
            String id="Shelf_Banner_Click";
            AppUtils.onEvent(getActivity(),id,atts);
        }else if(v==jumpSignView) {
            String id="Shelf_Sign_Click";
            AppUtils.onEvent(id);
            startActivity(SignDetailActivity.createIntent(getActivity()));
        }else if (v.getId() == R.id.popup_book_sort_tv_feed_pool) {
            dismissPopup();
            UploadManager.addToDB(createBehaviorEvent(ActionType.click, null,"养肥区_item"));
            startActivity(BookFeedListActivity.createIntent(getActivity()));
        }else if(v==leftTopAdView) {
            if(leftTopAdView.getTag() instanceof BannerItem2){
                BannerItem2 bannerItem2=(BannerItem2)leftTopAdView.getTag();
                AdvertNavigator.navigate(getActivity(),bannerItem2.getLand());
                Map<String,Object> params=new HashMap<String, Object>();
                params.put("config",bannerItem2);
                UploadManager.addToDB(createBehaviorEvent(ActionType.click, params,"导航栏左侧gif_button"));
            }
        }

        if (v == topAllLayout) {

        }
    }

    /**
     * Switches the title bar back to the root and reloads the root shelf.
     */
    private void resetToAllGroup() {
        showGroup(defaultGroup);
        showDefaultGroup();
    }

    /**
     * Re-sorts after read records load; closes the dialog here only when the sort could not start,
     * since a started sort closes it itself.
     */
    private void loadReadRecord2() {
        new ReadRecordAllListLoadTask(getActivity()) {

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("");
            }

            @Override
            protected void onFinally() throws RuntimeException {

                int book_shelf_sort_type = AccountUtils.getBookShelfSortType();

                boolean success = sortBooks(book_shelf_sort_type, false, false,"loadReadRecord()");

                if (!success) closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Stores a clone as currentGroup. The root (id 0) has an empty title and shows the message
     * centre and, once loaded, the top-left ad; any other group shows the back icon and hides
     * both.
     */
    private void showGroup(BookBag group) {
        this.currentGroup = group.cloneSlef();

        topTitleView.setText(group.getGroupId() == 0 ? "" : group.getGroupName());

        if (group.getGroupId() == createRootGroup().getGroupId()) {
            backIcon.setVisibility(View.GONE);
            messageCenterLayout.setVisibility(View.VISIBLE);
            if(adLoaded) {
                leftTopAdView.setVisibility(View.VISIBLE);
            }
        } else {
            backIcon.setVisibility(View.VISIBLE);
            messageCenterLayout.setVisibility(View.GONE);
            leftTopAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Flips between the normal and edit top bars. editMode changes at once, while the layout swap,
     * header resize, placeholder change and full adapter refresh wait for the flip to end. Leaving
     * edit mode also scrolls back to the top.
     */
    private void toggleEditMode() {

        this.selectAllItem.setText("全选");

        if (!editMode) {
            editMode = true;
            updateEditTint(editMode);
            FlipListener inFinish = new FlipListener() {
                @Override
                public void onFlipEnd() {
                    topNormalLayout.setVisibility(View.GONE);
                    topNormalLayout.clearAnimation();
                    editLayout.setVisibility(View.VISIBLE);
                    bottomEditLayout.setVisibility(View.VISIBLE);
                    editLayout.clearAnimation();
                    topM2Layout.setVisibility(View.GONE);
                    topLayoutM1.setVisibility(View.GONE);
                    updateHeaderForEdit(editMode);
                    updateParallaxStart(editMode);
                    bottomEditLayout.setVisibility(View.VISIBLE);
                    updateDefaultBookItem();
                    refreshAdapter("procressEdit");
                }
            };

            FlipAnimator.flipForward(topNormalLayout, editLayout, inFinish);
        } else {
            editMode = false;
            FlipListener backFinish = new FlipListener() {
                @Override
                public void onFlipEnd() {
                    selectAllItem.setText("全选");
                    finishedButton.setText("完成");
                    topNormalLayout.setVisibility(View.VISIBLE);
                    topNormalLayout.clearAnimation();
                    editLayout.setVisibility(View.GONE);
                    bottomEditLayout.setVisibility(View.GONE);
                    editLayout.clearAnimation();
                    topM2Layout.setVisibility(View.GONE);
                    topLayoutM1.setVisibility(View.GONE);
                    BookShelfFragment.this.recyclerView.smoothScrollToPosition(0);
                    updateHeaderForEdit(editMode);
                    updateParallaxStart(editMode);
                    updateEditTint(editMode);
                    bottomEditLayout.setVisibility(View.GONE);
                    updateDefaultBookItem();
                    refreshAdapter("procressFinished");
                }
            };
            FlipAnimator.flipBackward(editLayout, topNormalLayout, backFinish);
        }

        deleteButton.setText("删除");

        setMainBarVisible(editMode);

        if (editMode) {
            int current = AccountUtils.getBookShelfSortType();
            updateSortText(current);
        }

    }

    /**
     * In edit mode the header shrinks to the top bar's bottom and the banner header is removed;
     * leaving restores the measured height and puts the banner back at index 1.
     */
    void updateHeaderForEdit(boolean editMode) {
        if (headerView != null) {
            RecyclerView.LayoutParams rLp = (RecyclerView.LayoutParams) headerView.getLayoutParams();
            rLp.height = editMode?topAllLayout.getBottom():bookCount;
            headerView.setLayoutParams(rLp);
        }
        if (bannerHeader != null) {
            if (editMode) {
                recyclerView.removeHeaderView(bannerHeader);
            } else {
                recyclerView.addHeaderView(1, bannerHeader);
            }
        }
    }

    /**
     * The second parallax layer starts below the top bar in edit mode and below the full header
     * otherwise.
     */
    private void updateParallaxStart(boolean editMode){
        if(editMode){
            parallax2View.setStartTop(topAllLayout.getBottom());
        }else{
            parallax2View.setStartTop(bookCount);
        }
    }

    /**
     * Flag 1 gives an opaque top bar in the secondary colour with text in the primary colour; flag
     * 0 gives a transparent bar with white text.
     */
    private void updateEditTint(boolean editMode) {
        float flag = editMode ? 1 : 0;
        int alpha = (int) (255 * flag);
        int red = Color.red(this.bannerIndex);
        int blue = Color.blue(this.bannerIndex);
        int green = Color.green(this.bannerIndex);
        int color = Color.argb(alpha, red, green, blue);
        int textColor=(Integer)evaluator.evaluate(flag,-1,bannerPosition);
        topAllLayout.setBackgroundColor(color);
        statusBarView.setBackgroundColor(color);
        sortNameView.setTextColor(textColor);
        selectAllItem.setTextColor(textColor);
        topTitleView.setTextColor(textColor);
        finishedButton.setTextColor(textColor);
        sortFlagImageView.setColorFilter(textColor);
        backIcon.setColorFilter(textColor);
        sortButton.setColorFilter(textColor);
        searchIcon.setColorFilter(textColor);
        jumpSignView.setColorFilter(textColor);
        recordImage.setColorFilter(textColor);
    }

    /**
     * 编辑状态下，更新默认书籍显示
     */
    private void updateDefaultBookItem()
    {
        // Needs at least two items. Edit mode removes a placeholder at the end; leaving edit mode
        // appends one when the last item is some other book.
        int lastShelIndex=shelfAdapter.getItemCount()-1;
        if(lastShelIndex>0){
            AdapterItem sit = shelfAdapter.getItem(lastShelIndex);
            Object obj=sit.getData();
            if(obj instanceof Book){
                String bookId=((Book)obj).getBookID();
                if(editMode){
                    if("DEFAULT".equals(bookId)){
                        shelfAdapter.removeItem(lastShelIndex);
                    }
                }else{
                    if(!"DEFAULT".equals(bookId)){
                        shelfAdapter.addItem(createDefaultBook(),new ShelfItemState(editMode,false));
                    }
                }
            }
        }
    }

    /**
     * Close button of the banner header, set by addBannerHeader and matched in onClick.
     */
    private View bannerCloseLayout;

    /**
     * Dispatches events by code; an event with code 0 is ignored. Events that touch views are
     * posted to the UI thread, while reloads and task starts run directly.
     */
    @Override
    public void executeEvent(Event event) {
        super.executeEvent(event);
        if (event == null) return;
        if (event.getWhat() == 0) return;

        if (event.getWhat() == SettingService.eventCodeSkinChanged) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    updateSkin(true);
                }
            });
            return;
        }
        if (event.getWhat() == SettingService.eventCodeReloadShelf) {
            reloadGroup(currentGroup);
            return;
        }
        if (event.getWhat() == SettingService.eventCodeReadRecord) {
            loadReadRecord2();
            return;
        }
        if (event.getWhat() == SettingService.eventCodeCoverChanged) {
            try {
                HashMap<String, String> map = event.getExtra();
                String bookIndeStr = map.get("book_index");
                if (StringUtil.isNotEmpty(bookIndeStr)) {
                    final int bookIndex = Integer.parseInt(bookIndeStr);
                    if (bookIndex >= 0) {
                        postRunOnUi(new UITask() {
                            @Override
                            public void run() {
                                // scroll state 0: idle
                                boolean refresh = recyclerView != null && (recyclerView.getScrollState() == 0
                                        || !recyclerView.isComputingLayout());

                                if (shelfAdapter != null && shelfAdapter.getItemCount() > bookIndex
                                        && refresh) {
                                    try {
                                        refreshItemRange(bookIndex, 1, "WHAT_RELOAD_BOOK_COVER_CHANGED");
                                    } catch (Exception e) {
                                        reloadGroup(currentGroup);
                                        e.printStackTrace();
                                    }
                                } else {
                                    reloadGroup(currentGroup);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (event.getWhat() == SettingService.eventCodeWifiStart) {
            final HashMap<String, String> data = event.getExtra();
            postRunOnUi(new UITask(getActivity(), data) {
                @Override
                public void run() {
                    try {
                        HashMap<String, String> map = (HashMap<String, String>) getData();
                        boolean started = "true".equalsIgnoreCase(map.get("started"));
                        if (started) {
                            String accessUrl = map.get("url");
                            showWifiUploadPopup(accessUrl);
                        } else {
                            ToastUtil.show(getContext(), "WIFI服务启动失败");
                            setTipsVisible(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }
        if (event.getWhat() == SettingService.eventCodeH) {
            final String flag = (String) event.getData();
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    // The string "true" resets to the root shelf; anything else reloads the
                    // current group silently.
                    applyGroupState("true".equals(flag));
                }
            });
            return;
        }
        if (event.getWhat() == SettingService.eventCodeRefreshGroup) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    loadGroupSilently(currentGroup, false);
                }
            });
            return;
        }
        if (event.getWhat() == SettingService.openFolderEvent) {
            final HashMap<String, String> map = event.getExtra();
            if (map != null && map.size() != 0) {
                String bookbagId = map.get("bag_id");
                final String bookbagName = map.get("bag_name");
                // Loads the group by id and, if found, opens it and loads it ignoring feedRunning,
                // so the switch happens even during a running load.
                new FetchBookBagTask(getActivity(), bookbagId, bookbagName) {
                    @Override
                    protected void onSuccess(Object o) throws Exception {
                        BookBag bookBag = (BookBag) o;
                        onBagLoaded(bookBag);
                    }

                    protected void onBagLoaded(BookBag bookBag) throws Exception {
                        super.onSuccess(bookBag);
                        if (bookBag != null) {
                            ToastUtil.show(getContext(), bookbagName + "已打开");
                            showGroup(bookBag);
                            loadGroupBooks(bookBag, true, true);
                        }
                    }
                }.execute();
            }
            return;
        }
        if (event.getWhat() == SettingService.eventCodeUnreadCount) {
            final int count = (Integer) event.getData();
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    if (count > 0) {
                        readPointTip.setVisibility(View.VISIBLE);
                    } else {
                        readPointTip.setVisibility(View.GONE);
                    }
                    // The new-year flag is consumed here and makes the message-centre icon blink
                    // once.
                    if (AccountUtils.isNewYearTip()) {
                        AccountUtils.setNewYearTip(false);
                        ViewUtil.blink(messageCenterLayout);
                    }
                }
            });
            return;
        }
        if (event.getWhat() == SettingService.eventCodeRemoveOverlay) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    if (bookBackground != null) bookBackground.removeOverlay();
                }
            });
            return;
        }
        if (event.getWhat() == SettingService.eventCodeOnlineUpdates) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    loadOnlineBookUpdates();
                }
            });
            return;
        }
        if (event.getWhat() == SettingService.eventCodeAt) {
            Logger.error("tag_feed", "养肥区有书籍放回书架");
            // Reloads the feed list and then re-sorts, which puts books returned from the feed
            // pool back on the shelf.
            new BookFeedAllListTask(getContext()) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    List<BookFeed> bookFeeds = (List<BookFeed>) o;
                    onFeedLoaded(bookFeeds);
                }

                protected void onFeedLoaded(List<BookFeed> bookFeeds) throws Exception {
                    super.onSuccess(bookFeeds);
                    refreshFeedStatus();
                }
            }.execute();
            return;
        }

    }

    /**
     * Leaves edit mode first. A group-state event resets to the root and reloads it; otherwise the
     * current group reloads without a dialog.
     */
    private void applyGroupState(boolean isGroup) {
        try {
            if (editMode) {
                deselectAll();
            }
            if (isGroup) {
                if (currentGroup.getGroupId() != defaultGroup.getGroupId()) {
                    resetToAllGroup();
                }
                reloadGroup(defaultGroup);
            } else {
                loadGroupSilently(currentGroup, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the selected books to the group tapped in the group list popup. It updates the
     * in-memory group ids, then moves them or, for the −1 entry, asks for a new group name.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == listView) {
            List<String> bookIdList = new ArrayList<String>();
            BookBag bookBag = (BookBag) groupAdapter.getItem(position).getData();
            for (AdapterItem adapterItem : shelfAdapter.getItems()) {
                if (adapterItem.getData() instanceof Book) {
                    if (((ShelfItemState) adapterItem.getState()).isSelected()) {
                        Book book = (Book) adapterItem.getData();
                        book.setGroupId(bookBag.getGroupId());
                        bookIdList.add(book.getBookID());
                    }
                }
            }
            if (bookIdList.size() == 0) {
                ToastUtil.show(getActivity(), "请先选择书籍");
            } else {
                dismissPopup();
                if (bookBag.getGroupId() == -1) {
                    showGroupDialog((BookBag) null, bookIdList);
                } else {
                    moveBooks(bookIdList, bookBag.getGroupId());
                }
            }
        }
    }

    /**
     * H5 cartoons are those whose format is "h5" ignoring case. On Wi-Fi they open at once, on
     * mobile data after a confirmation, and on any other network state they open directly.
     */
    private void openCartoonBook(Book book) {
        final boolean h5 = "h5".equalsIgnoreCase(("" + book.getBookFormat()).trim());
        if (NetworkUtil.isWifi(getActivity())) {
            if (h5) {
                setCurrentBookId(book.getBookID());
                startActivity(CartoonReadingH5Activity.buildIntent(getActivity(), book));
            } else {
                startActivity(CartoonReadingActivity.buildIntent(getActivity(), book, refreshCount));
            }
            reportCartoonRead();
        } else if (NetworkUtil.isGPRS(getActivity())) {
            SupperActivity.showConfirmDialog(getActivity(), "温馨提示", "您当前正在使用数据流量，请确认是否继续阅读？", null, new DialogResultListener() {
                @Override
                public void onOK(Bundle data) {
                    if (h5) {
                        setCurrentBookId(book.getBookID());
                        startActivity(CartoonReadingH5Activity.buildIntent(getActivity(), book));
                    } else {
                        startActivity(CartoonReadingActivity.buildIntent(getActivity(), book, refreshCount));
                    }
                    reportCartoonRead();
                }

                @Override
                public void onCancel(Bundle data) {

                }
            }, "取消阅读", "继续阅读");
        } else {
            if (h5) {
                setCurrentBookId(book.getBookID());
                startActivity(CartoonReadingH5Activity.buildIntent(getActivity(), book));
                reportCartoonRead();
            } else {
                startActivity(CartoonReadingActivity.buildIntent(getActivity(), book, refreshCount));
            }
        }
    }

    private void reportCartoonRead() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Cartoon_Read", "书架");
        AppUtils.onEvent(getActivity(), "Cartoon_Read", map);
    }

    /**
     * Returns null for a null book. Source 6 is labelled 新安装 and 7 非新安装. Imported books report
     * their title as book_id, others report the id and any discount. Entries of the book's
     * from-map are copied last and overwrite keys with the same name.
     */
    public static Map<String, Object> buildBookStatMap(Book book) {
        Map<String, Object> map = null;
        if (book != null) {
            map = new HashMap<String, Object>();
            String fromSource = book.getFromSource();
            String fromSourceDesc = null;
            if ("6".equals(fromSource)) {
                fromSourceDesc = "新安装";
            } else if ("7".equals(fromSource)) {
                fromSourceDesc = "非新安装";
            }
            if (StringUtil.isNotEmpty(fromSourceDesc)) {
                map.put("type", fromSourceDesc);
            }
            map.put("add_time", book.getDownloadTime());
            if (book.isImportedBook()) {
                map.put("import", "1");
                map.put("book_id", book.getBookTitle());
            } else {
                map.put("book_id", book.getBookID());
                String discount = GetBookShelfBannerTask.getDiscount(book.getBookID());
                if (StringUtil.isNotEmpty(discount)) {
                    map.put("discounts", discount);
                }
            }
            try {
                map.put("book_source", book.getFromSource());
                Map fromMap = book.getFromMap();
                if (fromMap != null) {
                    for (Object key : fromMap.keySet()) {
                        map.put((String) key, fromMap.get(key));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Opening order: log the click (unless it came from the last-read cover), then route H5 to the
     * cartoon reader, cartoons to details, and audio to the player. PDFs go to details, where a
     * missing download file uses a separate detail route. Without contentRoot the detail screen
     * opens; otherwise the animated opening runs after the background loads.
     */
    private void openBook(final Book book, final View view) {
        if (book == null) return;
        if (StringUtil.isEmpty(book.getBookID())) return;

        if (view != anchorView) {
            UploadManager.addToDB(createBehaviorEvent(ActionType.click, buildBookStatMap(book), "书籍_item"));
        }
        String fromSource = book.getFromSource();
        // Source 7 books opened with no read record yet also send a first-read event with the
        // title and built-in text.
        if (StringUtil.isNotEmpty(fromSource) && "7".equals(fromSource.trim())) {
            if (ReadRecordAllListLoadTask.findReadRecord(book.getBookID()) == null) {
                AppUtils.onEvent("Shelf_Inside_Book_Read", book.getBookTitle() + "_" + book.getBuiltText());
            }
        }

        if ("H5".equalsIgnoreCase(book.getBookFormat())) {
            openCartoonBook(book);
            return;
        }
        if (book.isCartoonBook()) {
            setCurrentBookId(book.getBookID());
            BookDetailsActivity.start(getActivity(), book);
            return;
        }

        if (book.isMp3Book()) {
            openBook(book, (MainActivity) getActivity(), -1, AppPage.shu_jia.name(), getSourceName());
            return;
        }

        final String bookId = book.getBookID();

        if (book.getBookType() == Book.BookType.PDF || book.getBookType() == Book.BookType.PDFV2) {
            if (AccountUtils.getShelfStyle() == 4) {
                refreshCount = groupList != null ? groupList.size() : -1;
            }
            if (book.isDownloadBook() && !FileUtil.fileExist(AnalyticsUtil.getBookPath(book))) {
                startActivity(BookDetailsActivity.createIntent(SupperApplication.getInstance(), book.getBookID(), book.getBookTitle(), BookShelfFragment.class.getSimpleName() + "_a"));
            } else {
                BookDetailsActivity.start(book, getActivity(), book.getBookSF());
                setCurrentBookId(bookId);
            }
            return;
        }

        if (contentRoot == null) {
            BookDetailsActivity.start(book, getActivity(), book.getBookSF());
            setCurrentBookId(bookId);
            return;
        }

        new LoadOpenBookBgTask(getActivity()) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                openBookWithAnimation(view, bookId, getBgIndex(), book);
            }
        }.execute();
    }

    /**
     * Blocks clicks while the animation runs and opens the book when it finishes. If the animation
     * throws, it falls back to the detail screen. A result of −2 opens the book at once, and other
     * negative results only unblock clicks.
     */
    private void openBookWithAnimation(View view, final String bookId, final int bgIndex, final Book book) {
        int result = -1;
        final String pageName = AppPage.shu_jia.name();
        final String source = getSourceName();
        try {
            clickDisabled = true;
            result = bookBackground.open(getActivity(), contentRoot, view, bookId, bgIndex, new BookOpenAnimation.OnOpenFinishedListener() {
                @Override
                public void onFinished() {
                    openBook(book, (MainActivity) getActivity(), -1, pageName, source);
                    setCurrentBookId(bookId);
                    // With shelf style 4, the list scrolls to the last group row and refreshCount
                    // becomes the group count.
                    if (AccountUtils.getShelfStyle() == 4) {
                        int lastIndex = groupList != null ? groupList.size() : -1;
                        if (lastIndex >= 0 && groupList != null && groupList.size() > 0) {
                            recyclerView.smoothScrollToPosition(groupList.size() - 1 + recyclerView.getHeaderViewCount());
                        }
                        refreshCount = lastIndex;
                    }
                    clickDisabled = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ArrayList<String> reportPages = SupperActivity.getIntentList(getActivity().getIntent(), AppPage.shu_jia.name());
            BookDetailsActivity.start(book, getActivity(), book.getBookSF(), pageName, getStatParams(), reportPages);
            setCurrentBookId(bookId);
            clickDisabled = false;
            result = -1;
        }
        if (result < 0) {
            clickDisabled = false;
            // -2: open the book without the animation
            if (result == -2) {
                openBook(book, (MainActivity) getActivity(), -1, pageName, source);
                setCurrentBookId(bookId);
            }
        }
    }

    /**
     * Saves the id as the last book and sends a shelf reload when it changed.
     */
    public static void setCurrentBookId(String bookId) {
        saveCurrentBookId(bookId, true);
    }

    /**
     * The extras are attached but executeEvent reacts to this code only by reloading read records
     * and re-sorting.
     */
    public static void sendBookIndexEvent(String id, int idx, MessageSender sender) {
        Event event = new Event(findLocation(BookShelfFragment.class), SettingService.eventCodeReadRecord);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("book_index", "" + idx);
        map.put("book_id", id);
        event.setExtra(map);
        sender.sendEvent(event);
    }

    /**
     * The index becomes the row refreshed in executeEvent; −1 or an index past the end leads to a
     * full reload.
     */
    public static void sendBookCoverUpdateEvent(String id, MessageSender sender, int idx) {
        Event event = new Event(findLocation(BookShelfFragment.class), SettingService.eventCodeCoverChanged);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("book_index", "" + idx);
        map.put("book_id", id);
        event.setExtra(map);
        sender.sendEvent(event);
    }

    /**
     * The reload is sent only when the new id differs from the stored one, ignoring case; "ab"
     * after "AB" sends nothing.
     */
    private static void saveCurrentBookId(String currentBookId, boolean sendReloadEvent) {
        String lastID = AccountUtils.getLastBookId();
        AccountUtils.setLastBookId(currentBookId);
        if (sendReloadEvent && !lastID.equalsIgnoreCase(currentBookId)) {
            sendReloadEvent();
        }
    }

    /**
     * Posts the reload-shelf event, which executeEvent answers with reloadGroup on the current
     * group.
     */
    public static void sendRefreshEvent() {
        Event event = new Event(findLocation(BookShelfFragment.class), SettingService.eventCodeReloadShelf);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

    /**
     * Posts the same reload event as sendRefreshEvent.
     */
    public static void notifyShelfReload() {
        Event event = new Event(findLocation(BookShelfFragment.class), SettingService.eventCodeReloadShelf);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

    /**
     * Asks the fragment to fetch online updates, which stays subject to the one-hour per-group
     * throttle.
     */
    public static void sendRefreshListEvent() {
        Event event = new Event(findLocation(BookShelfFragment.class), SettingService.eventCodeOnlineUpdates);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

	/**
	 * 关闭当前的弹窗（排序、添加、WiFi上传、引导等都放在popupWindow里）
	 */
	private void dismissPopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	/**
	 * 关闭养肥区引导第一步的弹窗，不动popupWindow（第二步指向的排序菜单还开着）
	 */
	private void dismissGuidePopup() {
		if (feedGuideView != null && feedGuideView.isShowing()) {
			feedGuideView.dismiss();
		}
	}

	/**
	 * 主界面的待办（落地页、阅读位置）在书架的签到动画播完后交给主界面打开
	 *
	 * @param pendingCount 主界面待办的个数
	 */
	private void handlePendingActions(int pendingCount) {
		// Only clears MainActivity's pending list, and only when the count is positive.
		if (pendingCount > 0) {
			MainActivity.clearPending();
		}
	}

	/**
	 * 最近阅读：按阅读记录取最后读的那本书架上的书，没有时显示“暂无阅读记录”
	 */
	private void loadLastReadBook() {
		new BaseRoboAsyncTask<Book>(getActivity()) {
			@Override
			protected Book run() throws Exception {
				// The stored string begins with the book id up to the first comma; the book is
				// then read from bookDao and may be null if it is no longer on the shelf.
				String last = ReadRecordDao.getReadRecordDao().getLastReadBookStr();
				if (StringUtil.isEmpty(last)) {
					return null;
				}
				String bookId = last.substring(0, last.indexOf(','));
				return bookDao.getBook(bookId);
			}

			@Override
			protected boolean isOpened() {
				return false;
			}

			@Override
			protected void onSuccess(Book book) throws Exception {
				super.onSuccess(book);
				// Applies the result only while the view exists, because the task can finish after
				// onDestroyView.
				if (hasLoaded && anchorView != null) {
					refreshLastRead(book);
				}
			}
		}.execute();
	}
}
