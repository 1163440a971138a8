package com.pelverix.fragment;

import common.GsonUtil;
import common.NetworkUtil;
import common.ToastUtil;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ads.RecommendItem;

import app.data.model.ErrorRecord;
import app.data.model.UploadManager;

import app.anim.FlipAnimator;
import app.anim.FlipListener;

import tracking.ActionType;

import dialog.ConfirmDialog;

import itemstate.ShelfItemState;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.task.TaskExecutor;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.imageview.CircleImageView;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.ActivityHelper;
import com.pelverix.activity.BookFeedListActivity;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.DataLineUploadActivity;
import com.pelverix.activity.FileBrowserActivity;
import com.pelverix.activity.FreeLimitActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.MyReadingRecordActivity;
import com.pelverix.activity.SignDetailActivity;
import com.pelverix.activity.TodayReadingActivity;
import com.pelverix.activity.UserCloudBookShelfCategoryActivity;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.refresh.PullToRefreshRecyclerView;
import com.pelverix.recycler.WrapRecyclerView;
import com.pelverix.base.BookShelfRelLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.db.BookDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookBag;
import com.pelverix.model.Book;
import com.pelverix.model.FreeReadConfig;
import com.pelverix.model.LandInfo;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.ShelfBanner;
import com.pelverix.nanohttpd.WifiUploadListener;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.service.SettingService;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.BookOpenAnimation;
import com.pelverix.util.AppUtils;
import com.pelverix.util.AdvertNavigator;
import com.pelverix.widget.BookShelfParallax2;

import in.srain.cube.views.ptr.PtrFrameLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import pl.droidsonroids.gif.GifImageView;

import roboguice.inject.InjectView;

/**
 * 书籍--我的书架
 */
public class BookShelfFragment  extends SuperFragment  implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,MainActivity.PageCallback,MainActivity.PageStateListener,
        PullToRefreshRecyclerView.OnRefreshListener,
        WrapRecyclerView.OnItemClickListener,
        WrapRecyclerView.OnItemLongClickListener,
        WifiUploadListener

{

    @InjectView(R.id.fg_book_shelf_reading_record)
    View readingRecordView;

    @InjectView(R.id.fg_book_shelf_select_all_item)
    TextView selectAllItem;

    @InjectView(R.id.fg_book_shelf_bottom_layout_edit)
    View bottomEditLayout;

    @InjectView(R.id.fg_book_shelf_parallax2)
    BookShelfParallax2 parallax2View;

    @InjectView(R.id.fg_book_shelf_left_top_ad)
    GifImageView leftTopAdView;

    CircleImageView avatarView;

    @InjectView(R.id.fg_book_shelf_top_m2_layout)
    View topM2Layout;

    @InjectView(R.id.fg_book_shelf_top_m1_layout)
    View topLayoutM1;

    ListView listView;

    @InjectView(R.id.fg_book_shelf_popup_window_bg)
    TextView popupBgText;

    View spacerView;

    /**
     * 最近阅读
     */
    ImageView anchorView;

    TextView headerTextView;

    /**
     * 今日必读
     */
    ImageView bgImage2;

    /**
     * 书封推荐位
     */
    ImageView coverRecommendIcon;

    private ShelfBanner banner;

    private View bannerCloseLayout;

    volatile Book currentBook;

    volatile RecommendItem pendingItem;

    volatile RecommendItem coverRecommendBook;

    View bannerHeader;

    private int editTextColor;

    @Inject
    BookDao bookDao;

    @Inject
    GroupDao groupDao;

    WrapRecyclerView recyclerView;

    @InjectView(R.id.fg_book_shelf_frame_layout)
    PtrFrameLayout ptrFrameLayout;

    @InjectView(R.id.fg_book_shelf_content_layout)
    BookShelfRelLayout contentLayout;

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

    /**
     * 编辑模式移入、完成
     */
    @InjectView(R.id.fg_book_shelf_finished)
    TextView finishedButton;

    /**
     * 标题
     */
    @InjectView(R.id.fg_book_shelf_top_title)
    TextView topTitleView;

    @InjectView(R.id.fg_book_shelf_sort_list)
    ImageView sortButton;

    @InjectView(R.id.fg_book_shelf_back_icon)
    ImageView backIcon;

    @InjectView(R.id.fg_book_shelf_message_center_layout)
    View messageCenterLayout;

    @InjectView(R.id.fg_book_shelf_soft_search)
    ImageView searchIcon;

    private volatile ShelfAdapter shelfAdapter = null;

    ActivityHelper activityHelper = null;

    boolean hasLoaded = false;

    BookOpenAnimation bookOpenAnimation = null;

    private final int topBarHeight;

    private final int bottomBarHeight;

    private final BookBag defaultGroup;

    private volatile BookBag currentGroup;

    int initialTopPadding;

    View emptyView;

    private boolean adLoaded;

    /**
     * 轮流切换书架横幅中的两个视图
     */
    private static class ShelfHandler extends Handler {
        /**
         * Held weakly so that queued messages do not keep a destroyed fragment alive; a cleared
         * reference makes the message a no-op.
         */
        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfHandler(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            // Drops any other queued message with the same code first, so only one switch chain
            // stays pending even if several were posted.
            removeMessages(message.what);
            BookShelfFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    // Acts only on message code 6425, and only while the banner header and
                    // switcher exist and no global free period is on; otherwise the chain stops,
                    // because nothing reschedules it.
                    if (fragment.bannerHeader != null && !FreeReadConfig.hasGlobalFree() && message.what == 6425 && fragment.bannerSwitcher != null) {
                        // The two banner children are told apart by their tags "tag_0" and
                        // "tag_1"; a child with any other tag is left shown and only the next
                        // switch is scheduled.
                        String tag = (String) fragment.bannerSwitcher.getCurrentView().getTag();
                        if ("tag_0".equals(tag)) {
                            fragment.bannerSwitcher.setDisplayedChild(1);
                        } else if ("tag_1".equals(tag)) {
                            fragment.bannerSwitcher.setDisplayedChild(0);
                        }
                        fragment.scheduleNextSwitch();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class DeleteGroupCallback implements ConfirmDialog.Callback {
        List<Integer> groupIds;
        boolean deleteFiles;

        @Override
        public void onOK(Bundle bundle) {
            // Deletes by group ids only; the book-id list is null.
            BookShelfFragment.this.deleteItems(groupIds, null, deleteFiles);
        }

        @Override
        public void onCancel(Bundle bundle) {}

        public DeleteGroupCallback(List<Integer> groupIds, boolean deleteFiles) {
            this.groupIds = groupIds;
            this.deleteFiles = deleteFiles;
        }
    }

    private class DeleteBookCallback implements ConfirmDialog.Callback {
        private Book book;

        @Override
        public void onOK(Bundle bundle) {
            List<String> bookIds = new ArrayList<String>();
            bookIds.add(book.getBookID());
            // Deletes this one book by id and never deletes its files.
            BookShelfFragment.this.deleteItems(null, bookIds, false);
        }

        @Override
        public void onCancel(Bundle bundle) {}

        public DeleteBookCallback(Book book) {
            this.book = book;
        }
    }

    public static void sendSettingEvent(boolean to) {
        Event event = new Event(SupperActivity.findLocation(BookShelfFragment.class), SettingService.eventCodeH);
        // The flag travels as the string "true" or "false", not as a boolean.
        event.setData(to ? "true" : "false");
        BaseApplication.getDefaultMessageSender().sendEvent(event);
    }

    private static void sendReloadEvent() {
        Event event = new Event(SupperActivity.findLocation(BookShelfFragment.class), SettingService.eventCodeI);
        BaseApplication.getDefaultMessageSender().sendEvent(event);
    }

    public static void postReloadDelayed(long delayMillis)
    {
        // The delay runs on the task executor's handler, and the reload is sent as an event to
        // this fragment's location.
        Handler handler=TaskExecutor.getTaskHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendReloadEvent();
            }
        },delayMillis);
    }

    @Override
    public void onClick(View v) {
        if (v == anchorView){
            // With a recent book, the tap opens it, records it as the current book, and logs the
            // click.
            if (currentBook != null){
                openBook(currentBook, anchorView);
                setCurrentBookId(currentBook.getBookID());
                UploadManager.addToDB(createBehaviorEvent(ActionType.click, buildBookStatMap(currentBook),"最近阅读_button"));
                String alias="Shelf_Recently_Read_Click";
                String evt="《" + currentBook.getBookTitle() + "》";
                AppUtils.onEvent(alias,evt);
            }else{
                String key=ActionType.click.name()+"_逛逛书城_button";
                // Without a recent book, the store click is written to the upload DB only the
                // first time for this key, but the store opens on every tap.
                if(!isEventLogged(key)){
                    UploadManager.addToDB(createBehaviorEvent(ActionType.click, null,"逛逛书城_button"));
                    markEventLogged(key);
                }
                openBookStore();
            }
        }else if (v == bgImage2) {
            // The click is logged before the network check, so it is recorded even when the tap is
            // rejected.
            UploadManager.addToDB(createBehaviorEvent(ActionType.click, null,"今日必读_button"));
            if (!NetworkUtil.isAvailable(getActivity())) {
                ToastUtil.show(getActivity(), "网络无连接，请检查网络!");
                return;
            }
            // A pending recommendation takes priority over the today-reading page.
            if(pendingItem !=null) {
                showTodayLandAsync(pendingItem);
                return;
            }
            startActivity(TodayReadingActivity.createIntent(getActivity()));
        } else if (v==coverRecommendIcon) {
            // The fallback tip is built once and kept, so later taps reuse it.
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
            // Cycles the sort type 4 -> 1 -> 3 -> 4. For example, a current type of 1 becomes 3,
            // and any type not in the table falls back to 4.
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
            // Hides the tips only when no popup is showing over them.
            if (popupWindow == null || !popupWindow.isShowing()) {
                setTipsVisible(false);
            }
        } else if (v.getId() == R.id.popup_book_sort_tv_sort_edit_book_shelf) {
            dismissPopup();
            startEditMode();
            AppUtils.onEvent(getActivity(),"Shelf_Menu_Edit");
        } else if (v == this.selectAllItem) {
            // The button label is the toggle state: "全选" means the next tap selects everything,
            // and any other label means it clears the selection.
            boolean selectAll = false;
            if ("全选".equals(selectAllItem.getText().toString())) {
                selectAllItem.setText("取消");
                selectAll = true;
            } else {
                selectAllItem.setText("全选");
                selectAll = false;
            }

            // Counts the selected entries for the delete label. For example, 3 books plus 1
            // selected group gives "删除  (4)".
            int selectCount = 0;

            List<AdapterItem> cList = shelfAdapter.getItems();
            for (AdapterItem c : cList) {
                // The state is cast before the null check below, so every adapter item is expected
                // to carry a ShelfItemState.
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
            finishEditMode();
        }else if (v == this.deleteButton) {
            deleteSelected();
        }else if (v == this.addFeedIcon) {
            addSelectedToFeedArea();
        } else if (v == this.moveButton) {

            List<String> bookIds = new ArrayList<String>();

            List<AdapterItem> cList = shelfAdapter.getItems();
            for (AdapterItem c : cList) {
                // Only books can be moved; selected groups are ignored here.
                if (!(c.getData() instanceof Book)) continue;
                ShelfItemState _as = (ShelfItemState) c.getState();
                Book b = (Book) c.getData();
                if (_as.isSelected()) bookIds.add(b.getBookID());
            }

            // With no book selected, the move dialog is not shown.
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
            startActivity(UserCloudBookShelfCategoryActivity.createIntent(getActivity()));

        } else if (v.getId() == R.id.popup_book_shelf_add_download_more) {
            dismissPopup();
            ((MainActivity) getActivity()).switchTab(1);
        } else if (v.getId() == R.id.popup_book_shelf_add_wifi_upload_2) {
            if (NetworkUtil.isWifi(getActivity())) {
                // Clears the popup's dismiss listener before dismissing, so that listener does not
                // run when the popup closes here after the upload starts.
                if(popupWindow!=null) popupWindow.setOnDismissListener(null);
                WifiUploadService.startUpload(this,getActivity());
                dismissPopup();
            }else{
                // Wi-Fi upload needs a Wi-Fi connection; on any other network only a hint is
                // shown.
                showWifiRequiredTip();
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
            // Closing is saved through AccountUtils; any failure is only printed.
            try {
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
                // A banner without a landing target does nothing and logs nothing.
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
            // The tag holds the ad item only once the ad is set up; before that, taps are ignored.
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

    private void resetToAllGroup() {
        // Shows the default group and then runs the default-group refresh, in that order.
        showGroup(defaultGroup);
        showDefaultGroup();
    }

    private void loadReadRecord2() {
        new ReadRecordAllListLoadTask(getActivity()) {

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("");
            }

            @Override
            protected void onFinally() throws RuntimeException {

                // Reads the sort type again on each finish, so the reload uses whatever type is
                // stored at that moment.
                int book_shelf_sort_type = AccountUtils.getBookShelfSortType();

                boolean success = sortBooks(book_shelf_sort_type, false, false,"loadReadRecord()");

                // The dialog is closed here only when sorting reports failure; on success it stays
                // open after this method returns.
                if (!success) closeProgressDialog();
            }
        }.execute();
    }

    private void showGroup(BookBag group) {
        // Stores a clone, so currentGroup is replaced by a new object on each call instead of
        // sharing the argument.
        this.currentGroup = group.cloneSlef();

        // Group id 0 shows an empty title.
        topTitleView.setText(group.getGroupId() == 0 ? "" : group.getGroupName());

        if (group.getGroupId() == createRootGroup().getGroupId()) {
            backIcon.setVisibility(View.GONE);
            messageCenterLayout.setVisibility(View.VISIBLE);
            // The left-top GIF ad comes back on the root group only when it has already loaded; in
            // any sub-group it is always hidden.
            if(adLoaded) {
                leftTopAdView.setVisibility(View.VISIBLE);
            }
        } else {
            backIcon.setVisibility(View.VISIBLE);
            messageCenterLayout.setVisibility(View.GONE);
            leftTopAdView.setVisibility(View.GONE);
        }
    }


    private void toggleEditMode() {

        this.selectAllItem.setText("全选");

        // editMode flips at once, but the layouts are only swapped in the animation-end callbacks,
        // so views read the new mode before they show it.
        if (!editMode) {
            editMode = true;
            // When entering edit mode the tint is applied before the flip starts; when leaving, it
            // is reset only after the backward flip ends.
            updateEditTint(editMode);
            FlipListener inFinish = new FlipListener() {
                @Override
                public void onAnimationEnd() {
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
                public void onAnimationEnd() {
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

        // The delete label and the main bar are updated at once, without waiting for the flip
        // animation.
        deleteButton.setText("删除");

        setMainBarVisible(editMode);

        // The sort label is refreshed only on entry, so the edit bar shows the current sort type.
        if (editMode) {
            int current = AccountUtils.getBookShelfSortType();
            updateSortText(current);
        }

    }

    void updateHeaderForEdit(boolean editMode) {
        if (spacerView != null) {
            RecyclerView.LayoutParams rLp = (RecyclerView.LayoutParams) spacerView.getLayoutParams();
            // In edit mode the spacer is as tall as the top bar's bottom edge, so the list starts
            // below the edit bar; otherwise it goes back to initialTopPadding.
            rLp.height = editMode?topAllLayout.getBottom():initialTopPadding;
            spacerView.setLayoutParams(rLp);
        }
        if (bannerHeader != null) {
            if (editMode) {
                // The banner header is hidden during editing and re-inserted at header index 1,
                // after the spacer.
                recyclerView.removeHeaderView(bannerHeader);
            } else {
                recyclerView.addHeaderView(1, bannerHeader);
            }
        }
    }

    private void updateParallaxStart(boolean editMode){
        if(editMode){
            // Uses the same start offset as the spacer, so the parallax background stays in line
            // with the list.
            parallax2View.setStartTop(topAllLayout.getBottom());
        }else{
            parallax2View.setStartTop(initialTopPadding);
        }
    }

    @InjectView(R.id.fg_book_shelf_sort_name)
    TextView sortNameView;

    private void updateEditTint(boolean editMode) {
        // The flag is either 0 or 1, so the bar is fully transparent outside edit mode and a fully
        // opaque topBarColor inside it.
        float flag = editMode ? 1 : 0;
        int alpha = (int) (255 * flag);
        int red = Color.red(this.topBarColor);
        int blue = Color.blue(this.topBarColor);
        int green = Color.green(this.topBarColor);
        int color = Color.argb(alpha, red, green, blue);
        // With flag 0 the evaluator gives -1, which is opaque white as an ARGB int; with flag 1 it
        // gives editTextColor.
        int textColor=(Integer)argbEvaluator.evaluate(flag,-1,editTextColor);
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
        // Only the last adapter item is checked, and only when there are at least two items; a
        // one-item or empty shelf is never changed here.
        int lastShelIndex=shelfAdapter.getItemCount()-1;
        if(lastShelIndex>0){
            AdapterItem sit = shelfAdapter.getItem(lastShelIndex);
            Object obj=sit.getData();
            if(obj instanceof Book){
                String bookId=((Book)obj).getBookID();
                if(editMode){
                    // In edit mode the "DEFAULT" placeholder book is removed so it cannot be
                    // selected or deleted.
                    if("DEFAULT".equals(bookId)){
                        shelfAdapter.removeItem(lastShelIndex);
                    }
                }else{
                    // Outside edit mode the placeholder is appended again, but only when the last
                    // item is a book other than "DEFAULT".
                    if(!"DEFAULT".equals(bookId)){
                        shelfAdapter.addItem(buildDefaultBook(),new ShelfItemState(editMode,false));
                    }
                }
            }
        }
    }
}
