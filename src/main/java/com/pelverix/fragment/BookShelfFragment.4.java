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

    /**
     * Toggles edit mode, then marks every item as editing. Checked flags are left as they are.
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
     * Toggles edit mode back and clears both the editing and checked flags on every item.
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

    private void refreshAdapter(String desc) {
        // Does nothing before the adapter is created. A full refresh also updates the delete
        // button, which refreshItemRange does not.
        if (this.shelfAdapter == null) {
            return;
        }
        String t1 = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        Logger.i(tag, "notifyItemChanged(1),from=" + desc + ",time=" + t1);
        shelfAdapter.notifyDataSetChanged();
        refreshDeleteButton();
    }

    private void refreshItemRange(int pos, int size, String desc) {
        if (this.shelfAdapter == null) {
            return;
        }
        String t1 = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        Logger.i(tag, "notifyItemChanged(2),from=" + desc + ",time=" + t1);
        shelfAdapter.notifyItemRangeChanged(pos, size);
    }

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

    private void deleteSelected() {
        ArrayList<AdapterItem> rowItems = shelfAdapter.getItems();
        final List<Integer> groupIds = new ArrayList<Integer>();
        final List<String> bookIds = new ArrayList<String>();
        StringBuilder deleteDirNames = new StringBuilder();
        for (AdapterItem rowItem : rowItems) {
            ShelfItemState state = (ShelfItemState) rowItem.getState();
            // A row counts only if it is both in editing state and checked. Group rows and book
            // rows are collected into separate id lists.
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

        // Each group name was appended with a leading "、", so dropping the first char leaves "A、B"
        // instead of "、A、B".
        if (deleteDirNames.length() > 0) {
            deleteDirNames.deleteCharAt(0);
        }

        int total = groupIds.size() + bookIds.size();

        // Nothing selected: show a toast and never open the confirm dialog.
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

    private void createGroup(int groupId, String groupName, String tagId, List<String> movedBookIds) {
        // 1: create a new group, 2: update an existing group
        int type = 1;
        BookBag groupInfo = new BookBag(groupName.trim());
        // A positive id means updating an existing group, which keeps its id and tagId. Zero or
        // negative creates a new group from the trimmed name.
        if (groupId > 0) {
            type = 2;
            groupInfo.setGroupId(groupId);
            groupInfo.setTagId(tagId);
        }

        CreateBookGroupTask task = new CreateBookGroupTask(getActivity(), groupInfo, type, movedBookIds) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                handleCreated((BookBag) data);
            }

            protected void handleCreated(BookBag groupInfo) throws Exception {
                reloadGroup(currentGroup);
            }
        };
        task.execute();
    }

    private void deleteBooks(List<Integer> groupIds, final List<String> bookIds, boolean ignoreDelete) {
        new DeleteBookTask(getActivity(), groupIds, bookIds, ignoreDelete) {
            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("正在删除...");
            }

            @Override
            protected void onSuccess(Object t) throws Exception {
                handleDeleted((Void) t);
            }

            protected void handleDeleted(Void nothing) throws Exception {
                if (currentBook != null) {
                    // Only the first deleted id is compared, case-insensitively, with the current
                    // book. On a match its cached cover url is cleared along with it.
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
                // A null or non-positive result counts as a failed move; the shelf is reloaded
                // only on success.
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

    private BookBag createRootGroup() {
        BookBag rootGroupInfo = new BookBag("根目录");
        // Id 0 marks the root entry in the move-target list.
        rootGroupInfo.setGroupId(0);
        return rootGroupInfo;
    }

    private BookBag createNewGroupItem() {
        BookBag rootGroupInfo = new BookBag();
        // Id -1 is the "move to new directory" entry, kept apart from real groups (positive ids)
        // and from root (0).
        rootGroupInfo.setGroupId(-1);
        rootGroupInfo.setGroupName("移到新目录");
        return rootGroupInfo;
    }

    private void showSortPopup() {
        this.dismissPopup();
        View v = inflater.inflate(R.layout.popup_book_sort, getPopupParent());
        int pendingHorizontal = DensityUtil.dip2px(getActivity(), 15);
        // Top padding is 48dp plus the top offset, so the menu content starts below the top bar.
        // The popup itself covers the full screen height.
        int pendingTop = DensityUtil.dip2px(getActivity(), 48) + getTopOffset();
        v.setPadding(0, pendingTop, pendingHorizontal, 0);
        int popupHeight = SupperApplication.getScreenHeight();
        v.findViewById(R.id.popup_book_sort_tv_sort_edit_book_shelf).setOnClickListener(this);
        v.findViewById(R.id.popup_book_sort_tv_sort_import_book).setOnClickListener(this);
        v.findViewById(R.id.popup_book_sort_tv_feed_pool).setOnClickListener(this);
        // Only one popup is kept at a time; an open one is dismissed before it is replaced.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, popupHeight, true);
        // Tapping anywhere on the popup's root view outside its buttons closes it.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPopupClosed();
            }
        });
        // PopupWindow needs a background drawable for outside touches and the back key to dismiss
        // it. An empty bitmap drawable gives one without drawing anything.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(this.getResources(), (android.graphics.Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation_alpha);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Closing the sort menu runs the rotation animation.
                startRotationAnimation();
            }
        });
        // Clipping is off so the full-height popup can be placed at 0,0 over the status area.
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(mGlobalView, Gravity.NO_GRAVITY, 0, 0);
    }

    private void updateSortText(int sortType) {

        // Sort codes map to labels as 4 recent reading, 1 title, 3 recent download, 2 author. Any
        // other code sets an empty label. Nothing is changed outside edit mode.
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

    private List<Book> getBooks() {
        return this.bookList;
    }

    private boolean sortBooks(final int sortArg, boolean saveSort, final boolean ignoreOnlineSort,
            String fromFor) {
        Logger.i(tag, "sortBookList(),sortMethod=" + sortArg + ",callFrom=" + fromFor);
        // Returns false without sorting while busy or when no book list is loaded yet. The sort
        // type is still saved before the list check.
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
                // The progress dialog is shown only for shelves of more than 200 books, so small
                // sorts do not flash it.
                if (getBookList() != null && getBookList().size() > 200) {
                    showProgressDialog("");
                }
            }

            protected void handleSortedBooks(List<Book> books) throws Exception {
                super.onSuccess(books);
                setMainBarVisible(isMainBarVisible());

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

    private com.pelverix.model.Book createDefaultBook() {
        com.pelverix.model.Book result = new com.pelverix.model.Book();
        // Placeholder id for the trailing entry added in showLoadedBooks.
        result.setBookID("DEFAULT");
        return result;
    }

    private void showLoadedBooks(List<com.pelverix.model.Book> books, List<Book> feedBooks) {
        if (books == null) {
            books = new ArrayList<Book>();
        }
        // The adapter is rebuilt from scratch on every load. Item states are recreated with
        // checked = false, so any selection is lost.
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
            // Feed books go in at the third slot, or right after the last shelf entry if there are
            // fewer than two. With 3 groups and 5 books they start at position 2; with 0 groups
            // and 1 book they start at position 1. Each later feed book goes one slot further, so
            // their order is kept.
            int index = Math.min(bookSize + groupSize, 2);
            for (com.pelverix.model.Book book : feedBooks) {
                this.shelfAdapter.insertItem(index, book, new ShelfItemState(editMode, false));
                index += 1;
            }
        }

        // The "DEFAULT" placeholder is always the last item, and only outside edit mode, so it can
        // never be selected or deleted.
        if (!editMode) {
            com.pelverix.model.Book defaultBook = createDefaultBook();
            this.shelfAdapter.addItem(defaultBook, new ShelfItemState(editMode, false));
        }
        countBannerLoaded();
        this.refreshAdapter("onLoadSuccess()");
    }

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
                onPopupClosed();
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

    private void setTipsVisible(boolean visible) {

        if (visible) {
            // The fade runs only on a real visibility change, so repeated calls do not restart the
            // animation.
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
                onPopupClosed();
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
                onPopupClosed();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(this.getResources(), (android.graphics.Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                onPopupClosed();
            }
        });
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    private String getWifiSsid() {
        String result = "";
        try {
            Context app = getActivity().getApplicationContext();
            WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Android may return the SSID wrapped in double quotes. Any failure, such as no
            // activity, yields an empty string.
            result = wifiInfo.getSSID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private ViewGroup getPopupParent() {
        // Popups are inflated with no parent, so the root layout params from XML are not applied.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        com.pelverix.activity.MainActivity activity = (com.pelverix.activity.MainActivity) getActivity();
        if (activity != null) {
            activity.registerPage("0", this);
        }

        if (activity != null) {
            // Page stats are reported only when the shelf tab is the one showing. onPause uses the
            // same check.
            if (activity.getCurrentTabIndex() == this.getTabIndex()) {
                StatUploader.onResume(this);
            }
        }

        this.loadBackground();
        try {
            boolean hasBanner = AccountUtils.hasReadPointTip();
            boolean refresh = AccountUtils.hasNewReadPoint();
            // The read-point tip shows if either flag is set.
            if (!hasBanner && !refresh) {
                readPointTip.setVisibility(View.GONE);
            } else {
                readPointTip.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each resume step has its own try block, so one failure does not skip the steps after it.
        try {
            loadUserIcon((User) null);
            hideBannerIfNeeded();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Online updates are loaded only once the adapter exists, which means after the first
        // load.
        if (shelfAdapter != null) {
            try {
                loadOnlineBookUpdates();
                shelfAdapter.bindRecyclerView(recyclerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (activity.getCurrentTabIndex() == this.getTabIndex()) {
                StatUploader.onPause(this, StatUploader.get_act_sr(AppPage.shu_jia.name(), getStatParams()));
            }
        }
        if (activity != null) {
            // Unregisters the same "0" key that onResume registered.
            activity.unregisterPage("0");
        }
    }

    @Override
    public boolean onBackKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled; auto-repeat events are ignored. Leaving edit mode
        // comes first, then leaving a subgroup for root. Returning false lets the activity handle
        // back.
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
