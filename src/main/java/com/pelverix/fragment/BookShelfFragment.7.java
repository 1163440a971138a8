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

    View bannerView;


    private final int bannerHeight;

    private int bgLoadCount;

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


    @Override
    public boolean showBookMenu(View view,int position) {

        // Returning false leaves the long click unconsumed while clicks are disabled or the
        // position is out of range.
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
            // The "DEFAULT" placeholder consumes the long click but opens no menu.
            if(book.getBookID().equals("DEFAULT")){
                return true;
            }
            dialogBuilder.setTitle(book.getBookTitle());
            String[] itemArray;
            if (book.isDownloadBook()) {
                if (book.isCartoonBook()) {
                    // "加入养肥区" is offered only for a feedable book that has both a read record and
                    // extra info. Cartoon books never get "分享".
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
                // Books that are not downloaded get only read, delete and move.
                itemArray = new String[]{"阅读", "删除此书", "移动至其它分组"};
            }

            // The listener receives the same array, so it can map the clicked index to its label.
            // The order of entries differs between the variants above.
            dialogBuilder.setItems(itemArray, new BookOptionListener(book, view,
                    itemArray));
        } else {
            // Any other item type consumes the long click without a menu.
            return true;
        }
        dialogBuilder.setNegativeButton("取消", null);
        dialogBuilder.show();
        return true;
    }



    private void refreshDeleteButton(){
        if (editMode) {
            int count=0;
            for(AdapterItem adapterItem:shelfAdapter.getItems()){
                ItemState itemState=(ItemState)adapterItem.getState();
                if(adapterItem.getData() instanceof Book){
                    // The "DEFAULT" placeholder book is forced back to unselected, so it is never
                    // counted and batch actions never see it.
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
            // Zero selected items turns both buttons grey. Any selection gives them their active
            // colors.
            if (count <= 0) {
                deleteButton.setTextColor(getResources().getColor(R.color.col_919191));
                moveButton.setTextColor(getResources().getColor(R.color.col_919191));
            } else {
                deleteButton.setTextColor(Color.parseColor("#ff5252"));
                moveButton.setTextColor(Color.parseColor("#529bff"));
            }
            if (count > 0) {
                // With 3 items selected the label reads "删除  (3)". With none it is the bare label.
                deleteButton.setText("删除  (" + count + ")");
            } else {
                deleteButton.setText("删除");
            }
        }
    }



    private List<BookBag> groupList;

    private List<Book> bookList;

    private void reloadGroup(BookBag bookBag) {
        loadGroupBooks(bookBag, true, false);
    }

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

        if(!ignoreFeedRunning) {
            if (feedRunning) {
                return;
            }
        }
        // Set before the task starts, so a second call that does not ignore the flag is dropped
        // while this load runs.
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
                // The loading dialog appears only when the host is MainActivity and its current
                // tab is 0, even if showDialog is true.
                if (BookShelfFragment.this.getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) BookShelfFragment.this.getActivity();
                    if (activity.getCurrentTab() == 0) {
                        if (showDialog) {
                            BookShelfFragment.this.showProgressDialog("加载中...");
                        }
                    }
                }

            }


            protected void applyResult(List<Book> bookList) throws Exception {
                super.onSuccess(bookList);

                if (this.getGroupList() != null) {
                    BookShelfFragment.this.groupList = this.getGroupList();
                }
                // While a refresh is running, the loaded books and feed list are thrown away. The
                // group list is still taken whenever the task returns one.
                if (!BookShelfFragment.this.refreshing) {
                    // A null or empty result is replaced by a new empty list, so bookList is never
                    // null after a load that is not discarded.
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
                int sortMode = AccountUtils.getSortMode();
                // When sortBooks returns true, feedRunning and the progress dialog are left as
                // they are here. Only when no sort starts are they reset.
                if (!BookShelfFragment.this.sortBooks(sortMode, false, ignoreFeedRunning, "loadBookGroupFromLocal()")) {
                    //如果排序没有启动，此时需要取消refresh动画
                    BookShelfFragment.this.feedRunning = false;
                    BookShelfFragment.this.closeProgressDialog();
                }
            }
        }.execute();
    }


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

    private void loadBackground() {
        // Nothing is done when there is no open-book animation or it is idle.
        if (bookBackground == null || bookBackground.isIdle()) {
            return;
        }

        if (contentRoot == null) {
            return;
        }
        if (anchorView == null) {
            return;
        }
        // Scrolls the shelf to the top before the cover position is handed to the animation.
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
                    boolean isNight = ThemeManager.getInstance().getThemeName()
                            .equals("night");
                    // The night theme uses fixed colors and ignores the loaded background
                    // resource.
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
                // The open animation starts in onFinally, so it runs even when loading the
                // background fails.
                super.onFinally();
                BookShelfFragment.this.dismissBackgroundLoading();
            }

        }.execute();
    }

    private void dismissBackgroundLoading() {
        if (bookBackground != null) {
            bookBackground.startOpenAnimation(new BookOpenAnimation.AnimationCallback() {
                @Override
                public void onAnimationEnd() {
                }
            });
        }
    }

    @Override
    public void handOnTabChanged(int index) {
        // Acts only when the selected index is this fragment's own tab, that tab is 0, and the
        // fragment is active.
        if (this.getTabIndex() == index && index == 0 && active) {
            hideBannerIfNeeded();
            loadOnlineBookUpdates();
            loadUserIcon(null);
            // Shelf mode 1 is reset before the group state is applied, so the change is applied
            // once per switch.
            if (shelfAdapter != null && MainActivity.getShelfMode() == 1) {
                MainActivity.resetShelfMode();
                applyGroupState(true);
            }
            hand(index);
        }

    }


    private void hideBannerIfNeeded(){
        if(bannerSwitcher==null){
            return;
        }
        if(!User.hasGlobalFree()){
            return;
        }
        try{
            // For users with global free access, the first banner child is hidden. The switcher
            // then shows the second child if it is visible; otherwise the whole header is removed.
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

    private void hand(int index){
        if (index == 0 && active) {
            // bgLoadCount is set to 1 before posting, so the record guide is queued at most once
            // for this fragment instance.
            if (AccountUtils.shouldShowRecordGuide()&&bgLoadCount==0) {
                bgLoadCount=1;
                // Posted to the view so the guide is built after readingRecordView has been laid
                // out.
                readingRecordView.post(new Runnable() {
                    @Override
                    public void run() {
                        recordTask=new RecordImageRunnable(BookShelfFragment.this);
                        ShelfTaskManager.getInstance().submit(recordTask);
                    }
                });
            }
            if (SupperApplication.shelfRefreshFlag.get()==1){
                // The flag is set to -1 before submitting, so later tab switches do not queue the
                // refresh again until something sets it back to 1.
                SupperApplication.shelfRefreshFlag.set(-1);
                refreshTask=new RefreshShelfTask(BookShelfFragment.this);
                ShelfTaskManager.getInstance().submit(refreshTask);
            }
        }
    }


    @Override
    public int getTabIndex() {
        if (getActivity() instanceof MainActivity) {
            MainActivity a = (MainActivity) getActivity();
            return a.getTabPosition(BookShelfFragment.class);
        }
        // Falls back to 0 when the host is not MainActivity.
        return 0;
    }

    private void updateSkin(boolean nowRefresh){
        if(recyclerView==null){
            return;
        }
        // The grain skin takes precedence over the New Year skin. Only grain makes parallax2View
        // transparent and uses the grain banner background.
        if(ColorUtils.getGrainSkinLevel()>0){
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
        // Banner colors and scroll alpha are refreshed on every call. The adapter is redrawn only
        // when nowRefresh is true and an adapter exists.
        bannerPosition=ColorUtils.getPrimaryColor();
        bannerIndex=ColorUtils.getSecondaryColor();
        updateScrollAlpha();
        if(nowRefresh) {
            if (shelfAdapter != null) {
                refreshAdapter("handOnTabChangedForSkin()");
            }
        }
    }


    private void openBook(Book book, MainActivity context, final int startPosition,String applyName,String tag){
        // Returns silently on a missing book, a missing context, or a destroyed activity.
        if(book==null||context==null||context.isSelfDestoryed()){
            return;
        }
        Book.BookType bookType=book.getBookType();
        String className= BookShelfFragment.class.getSimpleName();
        // MP3 books are checked before the book type and always open the audio player.
        if(book.isMp3Book()){
            Intent intent= AudioPlayActivity.createIntent(context,book);
            SupperActivity.attachSource(intent,applyName,context.getIntent());
            SupperActivity.attachTag(intent,tag);
            startActivity(intent);
            context.overridePendingTransition(R.anim.slide_bottom_to_top_enter_reward, R.anim.slide_bottom_to_top_exit_reward);
            return;
        }

        if(bookType== Book.BookType.PDF){
            // A downloaded book whose local file is gone opens the details page instead. The "_b",
            // "_c" and "_d" suffixes tell these fallback paths apart.
            if(book.isDownloadBook()&&!FileUtil.fileExist(AnalyticsUtil.getLocalPath(book))){
                Intent intent=BookDetailsActivity.createIntent(SupperApplication.getInstance(),book.getBookID(),book.getBookTitle(),className+"_b");
                startActivity(intent);
            }else{
                Intent i=PDFBrowseActivity.createIntent(context,book);
                // A negative startPosition means no "book_index" extra, so the reader picks its
                // own position.
                if(startPosition>=0) {
                    i.putExtra("book_index", startPosition);
                }
                SupperActivity.attachSource(i,applyName,context.getIntent());
                SupperActivity.attachTag(i,tag);
                startActivity(i);
            }
        }else if(bookType== Book.BookType.PDFV2) {
            try {
                if (book.isDownloadBook() && !FileUtil.fileExist(AnalyticsUtil.getLocalPath(book))) {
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

            // For a downloaded EPUB with no local file, the copy under the external "AIReader"
            // folder is checked next.
            if(book.isDownloadBook()&&book.getBookType()== Book.BookType.EPUB&&!FileUtil.fileExist(AnalyticsUtil.getLocalPath(book))){
                String root=android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/AIReader/";
                String epubFile=root+ StringUtil.getFileName(book.getBookURL());
                File f=new File(epubFile);
                // If the URL does not name a ".ylepub" file, nothing is opened and no message is
                // shown.
                if(!epubFile.toLowerCase().endsWith(".ylepub")){
                    return;
                }
                // A missing or zero-length copy sends the user to the details page instead of the
                // reader.
                if(!f.exists()||f.length()<=0){
                    Intent intent=BookDetailsActivity.createIntent(SupperApplication.getInstance(),book.getBookID(),book.getBookTitle(),className+"_d");
                    SupperActivity.attachSource(intent,applyName,context.getIntent());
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
            SupperActivity.attachSource(intent,applyName,context.getIntent());
            SupperActivity.attachTag(intent,tag);
            startActivity(intent);
            // Settings flag A4 equal to 1 swaps the default transition for a fade.
            if (AccountUtils.getSettings().getA4() == 1) {
                // 需要打开动画
                context.overridePendingTransition(R.anim.alpha_in,
                        R.anim.alpha_out);
            }
        }else{
            ToastUtil.show(context,bookType+"未知书籍类型");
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


    /**
     * Zero in these static fields means "not yet computed". Once set, the values are shared by all
     * instances for the life of the process. The sort-bar offset and margin are cached here as a
     * side effect.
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
        // If the status bar height comes back as zero or less, 25dp is used instead, for example
        // 75px at density 3.0.
        if(recordOffset<=0){
            recordOffset=DensityUtil.dip2px(getActivity(),25);
        }
        return recordOffset;
    }

    private void startRotateAnimation(){

        // Built once and reused. Each start rotates the sort button from 0 to 90 degrees over 200
        // ms.
        if(animatorIn==null){
            animatorIn=ObjectAnimator.ofFloat(sortButton, "rotation", 0, 90);
            animatorIn.setDuration(200);
        }
        animatorIn.start();
    }




}
