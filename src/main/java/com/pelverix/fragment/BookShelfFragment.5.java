package com.pelverix.fragment;

import ads.RecommendItem;
import ads.ShelfRecommendation;
import dialog.AlertDialogFactory;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import api.BookService;
import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.ReadingHelper;
import com.pelverix.adapter.BookGroupAdapter;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.BookShelfRelLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.db.BookDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.model.UploadConfig;
import com.pelverix.model.User;
import com.pelverix.nanohttpd.WifiUploadListener;
import com.pelverix.recycler.WrapRecyclerView;
import com.pelverix.refresh.PullToRefreshRecyclerView;
import com.pelverix.task.CreateBookGroupTask;
import com.pelverix.task.DeleteBookTask;
import com.pelverix.task.ImportBookTask;
import com.pelverix.task.online.OnlineBookInfoTask;
import com.pelverix.task.specialbook.BuildInBookLoadTask;
import com.pelverix.task.specialbook.SpecialBookHelper;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.AppUtils;
import common.DateUtil2;
import common.FileUtil;
import common.GsonUtil;
import common.StringUtil;
import common.ToastUtil;
import dialog.DialogHelper;
import runner.ShelfTask;
import app.data.model.UploadManager;
import tracking.ActionType;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.InjectView;

public class BookShelfFragment extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        MainActivity.TabChangeListener, MainActivity.BackKeyListener, PullToRefreshRecyclerView.RefreshListener, WrapRecyclerView.ItemClickListener,
        WrapRecyclerView.ItemLongClickListener, WifiUploadListener {

    ListView listView;
    View emptyView;
    ImageView bgImage2;
    TextView popupOkView;
    ImageView coverRecommendIcon;
    TextView otherTextView;
    volatile Book currentBook;
    View emptyView2;
    private int savedPosition;
    private int savedOffset;
    @Inject
    BookDao bookDao;
    @Inject
    GroupDao groupDao;
    WrapRecyclerView recyclerView;
    @InjectView(R.id.fg_book_shelf_frame_layout)
    PtrFrameLayout refreshLayout;
    @InjectView(R.id.fg_book_shelf_content_layout)
    BookShelfRelLayout contentLayout;
    @InjectView(R.id.fg_book_shelf_top_layout_normal)
    View topNormalLayout;
    @InjectView(R.id.fg_book_shelf_record_imv)
    ImageView recordImage;
    @InjectView(R.id.fg_book_shelf_delete)
    TextView deleteButton;
    @InjectView(R.id.fg_book_shelf_top_title)
    TextView topTitleView;
    @InjectView(R.id.fg_book_shelf_soft_search)
    ImageView searchIcon;
    private volatile ShelfAdapter shelfAdapter = null;
    ReadingHelper bookShelfActivity = null;
    private volatile boolean feedRunning;
    private List<BookBag> groupList;
    private List<Book> bookList;
    private final BookBag sllGroup;
    private volatile BookBag currentGroup;
    BookGroupAdapter sllAdapter;
    int bookCount;

    /**
     * Weak reference: if the fragment has been collected by the time this runs, the guide is
     * skipped.
     */
    public static class RecordImageRunnable extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public RecordImageRunnable(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            BookShelfFragment shelfFragment = fragmentRef.get();
            if (shelfFragment == null) {
                return;
            }
            View recordImageView = shelfFragment.readingRecordView.findViewById(R.id.fg_book_shelf_record_imv);
            shelfFragment.showRecordGuide(recordImageView);
        }

    }

    public static class NewYearTipRunnable extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public NewYearTipRunnable(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            BookShelfFragment shelfFragment = fragmentRef.get();
            if (shelfFragment == null) {
                return;
            }
            shelfFragment.showNewYearTip();
        }
    }

    /**
     * The which index maps directly into groups, because the dialog items are built from that list
     * in the same order. An entry with group id -1 is the "new group" item and opens the create
     * dialog with these books.
     */
    private class GroupChoiceListener implements DialogInterface.OnClickListener {
        private List<BookBag> groups = null;
        private List<String> bookIds;

        public GroupChoiceListener(List<String> bookIds, List<BookBag> groups) {
            this.bookIds = bookIds;
            this.groups = groups;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            BookBag group = groups.get(which);
            if (group.getGroupId() == -1) {
                showGroupDialog((BookBag) null, bookIds);
            } else {
                moveBooks(bookIds, group.getGroupId());
            }

        }
    }

    private void showInputDialog(Activity activity, String title, String hint, DialogHelper.DialogResultListener listener) {
        SupperActivity.showEditDialog(activity, title, hint, null, listener);
    }

    private void editGroup(final BookBag mGroup) {
        showGroupDialog(mGroup, null);
    }

    private void showGroupDialog(BookBag mGroup, final List<String> bookIds) {
        Bundle dataBundle = new Bundle();
        String hintText = "";
        String editText = "";
        String textTitle = "";
        // group_id -1 in the bundle marks a new group; an existing group passes its id and bag id
        // so createGroup can rename it.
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
                // A new group requires a name. A rename with empty input falls back to the group's
                // current name, so it keeps its old name.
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

    private void showMoveGroupDialog(final List<String> bookIds) {
        List<BookBag> groups = new ArrayList<>();
        if (this.groupList != null && this.groupList.size() > 0) {
            for (BookBag g : this.groupList) {
                // currentGroup must be non-null here. The group being viewed is left out, since
                // moving books into it would be a no-op.
                if (currentGroup.getGroupId() == g.getGroupId())
                    continue;
                groups.add(g);
            }
        }
        // The root entry is offered only when the books are not already in the default group.
        if (this.currentGroup.getGroupId() != this.sllGroup.getGroupId()) {
            BookBag rootGroup = createRootGroup();
            groups.add(rootGroup);
        }

        // The "new group" item is always last, after the existing groups and the optional root
        // entry.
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
     * Static, so every instance shares it and it outlives a single fragment. It only grows through
     * putAll here; entries are keyed by book id.
     */
    private static volatile Map<String, BookGroupInfo> onlineBookInfoMap = new HashMap<String, BookGroupInfo>();

    public static BookGroupInfo getOnlineBookInfo(String bookID) {
        return onlineBookInfoMap.get(bookID);
    }

    private final Map<String, AtomicLong> loadCounts;

    /**
     * Fetches update info for the online books on the shelf, at most once per hour per group. The
     * timestamp is stored before the task runs, so a failed fetch still blocks retries for that
     * group until the hour passes.
     */
    private void loadOnlineBookUpdates() {
        if (shelfAdapter == null || recyclerView == null) {
            return;
        }

        final long loadMillons = System.currentTimeMillis();
        // The throttle key is the group id as a string; a null currentGroup falls back to the
        // default group's id.
        String groupID = (currentGroup != null ? currentGroup.getGroupId() : sllGroup.getGroupId()) + "";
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
                    // Book ids are de-duplicated, and the current book is added even if it is not
                    // in this group's list, so its info is fetched too.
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
            // Only the first 12 books of the list are checked for update flags and refreshed.
            // Books further down get their flag only when the adapter next rebinds.
            final int maxCount = 12;
            final List<Integer> updatedIndexes = new ArrayList<Integer>();
            new OnlineBookInfoTask(getActivity(), bs) {
                @Override
                protected Object run() throws Exception {
                    return fetchInfoMap();
                }

                @Override
                protected Map<String, BookGroupInfo> fetchInfoMap() throws Exception {
                    Map<String, BookGroupInfo> mResult = super.fetchInfoMap();
                    if (mResult != null && mResult.size() != 0) {
                        onlineBookInfoMap.putAll(mResult);
                        List<Book> bks = getBookList();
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
                        updateFeedStatus(onlineBookInfoMap);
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
                            // When the default group is shown, group entries occupy the first
                            // adapter positions and books start after them. A null currentGroup
                            // throws here and falls into the catch, which refreshes the whole
                            // adapter.
                            int beginIdx = currentGroup.getGroupId() == sllGroup.getGroupId() && groupList != null ? groupList.size() : 0;
                            int count = shelfAdapter.getItemCount() - beginIdx;
                            // Clamps the range to 0..12 items. For example, 3 groups and 20 items
                            // give begin 3 and count 17, clamped to 12, so positions 3 to 14 are
                            // refreshed.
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
                        // Skips items already recommended and items without an image URL. Any
                        // error is printed and yields null, which then goes to refreshTodayBanner.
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
                    // A failed request or a missing recommendation leaves rd null, and null is
                    // passed on to refreshRecommendBanner.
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

    private AtomicBoolean builtInLoading;

    private void loadBuiltInBooks() {
        // While the flag is set, later calls return immediately, so only one built-in load is
        // started from here.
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
                    // The result is dropped if the fragment is no longer active. Otherwise the
                    // books are appended to the live list in place and the whole list is re-sorted
                    // with the stored sort type.
                    if (!isActive()) {
                        return;
                    }
                    List<Book> tmpBooks = getBooks();
                    if (tmpBooks != null) {
                        tmpBooks.addAll(books);
                    }
                    int sortType = AccountUtils.getSortType();
                    sortBooks(sortType, false, false, "loadBuiltInBook()");
                }

                // Runs whether or not the built-in load succeeded, so the update fetch always
                // follows.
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
     * Reports a chapter update only for online books with write status 101 or 102 that have an
     * entry in onlineBookInfoMap. The book's own update time is compared with the entry's chapter
     * update date. Null book or empty map gives false.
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
                // A digits-only string is parsed as a plain long. Each date pattern below is tried
                // in turn; a string that matches none leaves bookUpdate at 0 so the fallbacks run.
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
            // With no usable update time, the download time minus the configured cache time is
            // used. For example, download time 10,000 and cache time 3,000 give 7,000, so any
            // chapter dated after 7,000 counts as an update.
            if (bookUpdate <= 0 && book.getDownloadTime() > 0) {
                config = AccountUtils.getUploadConfig();
                bookUpdate = book.getDownloadTime() - config.getBookCacheTime();
            }

            // Last fallback when the download time is missing or the subtraction left a
            // non-positive value.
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
     * Unlike hasChapterUpdate, the book must not be null. This compares the info's last update
     * date with the book's own last update time, with no cache-time fallback.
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
     * Returns 0 when nothing is known for the id.
     */
    public static long getChapterUpdateDate(String bookID) {
        if (onlineBookInfoMap == null || onlineBookInfoMap.size() == 0) {
            return 0L;
        }
        BookGroupInfo info = onlineBookInfoMap.get(bookID);
        return info == null ? 0L : info.getChapterUpdateDate();
    }


    @Override
    public void onFileImported(String bookTitle, String path) {
        Logger.i(tag, "fn:" + bookTitle + ",path:" + path);
        // Font files (.ttf/.otf/.ttc) arriving over Wi-Fi are not imported as books, and missing
        // or zero-length files are skipped. bookTitle must be non-null.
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
                        // While the feed is running, the reload is deferred by posting -102 with a
                        // 2 s delay instead of reloading now.
                        if (feedRunning) {
                            sendEmptyMessageDelayed(-102, 2000L);
                        } else {
                            reloadBooks();
                        }
                    }
                };
                importBookTask.setSilent(true);
                importBookTask.execute();
            }

        }
    }

    @Override
    public String getWifiUploadBookList() {
        List<Map<String, String>> books = null;
        try {
            books = bookDao.getBookListByWifiUpload();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null for both an empty list and a DAO failure; otherwise it returns the rows as
        // a JSON array.
        return books == null || books.size() == 0 ? null : GsonUtil.getGson().toJson(books);
    }

    @Override
    public void onBookDeletedByWifi(String bookTitle) {
        // Font names are ignored, matching the import filter, so fonts never map to shelf books.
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
                    reloadBooks();
                }
            };
            deleteBookTask.execute();
        }
    }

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

        // The cover path is tried first, then the temporary import path. If neither file exists,
        // the result is null.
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

    /**
     * Holds the fragment weakly so queued messages do not keep a destroyed fragment alive.
     */
    private static class ShelfHandler extends Handler {
        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfHandler(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<BookShelfFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops any queued copies of the same message, so repeated scheduling does not start
            // parallel flip chains.
            super.removeMessages(msg.what);
            BookShelfFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    // Banner switching stops entirely once the header is gone or the global-free
                    // flag is set. No further flip is scheduled in that case.
                    if (fragment.bannerHeader == null || User.hasGlobalFree()) {
                        return;
                    }
                    // 6425: switch between the two banner views
                    if (msg.what == 6425 && fragment.bannerSwitcher != null) {
                        View view = fragment.bannerSwitcher.getCurrentView();
                        String viewTag = (String) view.getTag();
                        if ("tag_0".equals(viewTag)) {
                            fragment.bannerSwitcher.setDisplayedChild(1);
                        } else if ("tag_1".equals(viewTag)) {
                            fragment.bannerSwitcher.setDisplayedChild(0);
                        }
                        fragment.scheduleBannerFlip();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private void showDefaultGroup() {
        reloadGroup(sllGroup);
    }

    private void initData() {

        // On special ROMs a group named after the app is created and shown instead of sorting the
        // current group. The banner and ad loads run in both cases.
        if (AppUtils.isSpecialRom()) {
            String name = getResources().getString(R.string.act_name);
            createGroup(name);
        } else {
            sortBooks(currentGroup, true, true);
        }
        loadRecommendBook();
        loadShelfTag();
        loadShelfBanner();
        loadTopLeftAd();
    }

    private class SingleBookCallback implements DialogHelper.DialogResultListener {
        private Book book;

        public SingleBookCallback(Book book) {
            this.book = book;
        }

        @Override
        public void onOK(Bundle bundle) {
            List<String> bookIds = new ArrayList<>();
            bookIds.add(book.getBookID());
            deleteBooks(null, bookIds, false);
        }

        @Override
        public void onCancel(Bundle bundle) {

        }
    }

    private class BatchMoveCallback implements DialogHelper.DialogResultListener {

        List<Integer> bookIds;
        boolean fromFeed;

        public BatchMoveCallback(List<Integer> bookIds, boolean from) {
            this.bookIds = bookIds;
            this.fromFeed = from;
        }

        @Override
        public void onOK(Bundle bundle) {
            deleteBooks(this.bookIds, null, this.fromFeed);
        }

        @Override
        public void onCancel(Bundle bundle) {

        }
    }

    private void createGroup(final String groupName) {
        final BookBag bookBag = new BookBag(groupName);
        // Once creation succeeds, the shelf switches to the new group's id.
        CreateBookGroupTask task = new CreateBookGroupTask(getActivity(), bookBag, 1, null) {

            @Override
            protected void onSuccess(BookBag bookBags) throws Exception {
                onGroupCreated(bookBags);
            }

            protected void onGroupCreated(BookBag b) throws Exception {
                super.onSuccess(b);
                showGroup(b.getGroupId());
            }
        };
        task.execute();
    }

}
