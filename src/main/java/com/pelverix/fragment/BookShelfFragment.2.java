package com.pelverix.fragment;

import ads.RecommendItem;
import common.FileUtil;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dialog.ConfirmDialog.DialogResultListener;
import app.data.model.UploadManager;
import state.SelectState;
import tasks.ShelfTask;
import com.core.sdk.core.Event;
import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.imageview.CircleImageView;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.CartoonReadingActivity;
import com.pelverix.activity.CartoonReadingH5Activity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.ReadingHelper;
import com.pelverix.adapter.BookGroupAdapter;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.ah1.PullToRefreshRecyclerView;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.BookShelfRelLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookFeed;
import com.pelverix.model.User;
import com.pelverix.nanohttpd.UploadListener;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookFeedAllListTask;
import com.pelverix.task.FetchBookBagTask;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.LoadOpenBookBgTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.AppUtils;
import com.pelverix.util.BookOpenAnimation;
import com.pelverix.util.ViewUtil;
import com.pelverix.widget.BookShelfParallax;
import com.pelverix.widget.BookShelfParallax2;

import tracking.ActionType;
import tracking.AppPage;

import in.srain.cube.views.ptr.PtrFrameLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import pl.droidsonroids.gif.GifImageView;

import roboguice.inject.InjectView;

public class BookShelfFragment extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener, MainActivity.TabChangeListener, MainActivity.BackKeyListener, PullToRefreshRecyclerView.RefreshListener, WrapRecyclerView.ScrollListener, WrapRecyclerView.ItemLongClickListener, UploadListener {

    /**
     * Holds the fragment through a weak reference so queued banner messages do not keep a
     * destroyed fragment alive. Flips happen only while the banner header exists and the user has
     * no global free access.
     */
    private static class ShelfHandler extends Handler {
        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfHandler(BookShelfFragment bookShelfFragment) {
            this.fragmentRef = new WeakReference<BookShelfFragment>(bookShelfFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Clears any other pending message with the same what, so only one banner flip is ever
            // queued even when flips are scheduled more than once.
            removeMessages(msg.what);
            BookShelfFragment bookShelfFragment = null;
            if ((bookShelfFragment = fragmentRef.get()) != null) {
                try {
                    if (bookShelfFragment.bannerHeader != null) {
                        boolean hasGlobalFree = User.hasGlobalFree();
                        if (!hasGlobalFree) {
                            // 6425: switch the banner to its other child and schedule the next switch
                            if (msg.what == 6425 && bookShelfFragment.bannerSwitcher != null) {
                                ViewSwitcher bannerSwitcher = bookShelfFragment.bannerSwitcher;
                                String oldTag = (String) bannerSwitcher.getCurrentView().getTag();
                                if ("tag_0".equals(oldTag)) {
                                    bannerSwitcher.setDisplayedChild(1);
                                } else if ("tag_1".equals(oldTag)) {
                                    bannerSwitcher.setDisplayedChild(0);
                                }
                                // The next flip is scheduled even when the current view's tag is
                                // neither tag_0 nor tag_1, so the cycle keeps running.
                                bookShelfFragment.scheduleBannerFlip();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @InjectView(R.id.fg_book_shelf_bottom_layout_edit)
    View bottomEditLayout;

    ReadingHelper bookShelfActivity = null;

    @Inject
    BookDao bookDao;

    @InjectView(R.id.fg_book_shelf_parallax)
    BookShelfParallax parallaxView;

    @InjectView(R.id.fg_book_shelf_parallax2)
    BookShelfParallax2 parallax2View;

    @InjectView(R.id.fg_book_shelf_left_top_ad)
    GifImageView leftTopAdView;

    CircleImageView avatarView;

    @InjectView(R.id.fg_book_shelf_top_m2_layout)
    View topM2Layout;

    ListView listView;

    ImageView anchorView;

    ImageView bgImage2;

    BookOpenAnimation bookBackground = null;

    TextView otherTextView;

    @Inject
    GroupDao groupDao;

    WrapRecyclerView recyclerView;

    volatile RecommendItem pendingItem;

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

    @InjectView(R.id.fg_book_shelf_message_center_layout)
    View messageCenterLayout;

    @InjectView(R.id.fg_book_shelf_tips_read_point)
    TextView readPointTip;

    private volatile int refreshCount;

    private volatile boolean clickDisabled;

    private volatile boolean editMode;

    private List<BookBag> groupList;

    private final BookBag defaultGroup;

    private volatile BookBag currentGroup;

    BookGroupAdapter groupAdapter;

    private volatile ShelfAdapter shelfAdapter = null;

    private volatile ViewGroup contentRoot;

    int bookCount;

    View bannerView;

    /**
     * Finds the reading-record image inside readingRecordView and shows the guide anchored on it.
     */
    public static class RecordGuideTask extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public RecordGuideTask(BookShelfFragment bookShelfFragment) {
            this.fragmentRef = new WeakReference<BookShelfFragment>(bookShelfFragment);
        }

        @Override
        public void run() {
            View view = fragmentRef.get().readingRecordView.findViewById(R.id.fg_book_shelf_record_imv);
            fragmentRef.get().showRecordGuide(view);
        }
    }

    /**
     * Dispatches bus events by code, and each handled code returns at once. A null event or code 0
     * is ignored. View work is posted to the UI thread.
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
            reloadReadRecord();
            return;
        }
        if (event.getWhat() == SettingService.eventCodeCoverChanged) {
            try {
                HashMap<String, String> map = event.getExtra();
                String bookIndeStr = map.get("book_index");
                if (StringUtil.isNotEmpty(bookIndeStr)) {
                    // A non-numeric book_index throws here, and the outer catch drops the event.
                    // An empty or negative index is ignored without any reload.
                    final int bookIndex = Integer.parseInt(bookIndeStr);
                    if (bookIndex >= 0) {
                        postRunOnUi(new UITask() {
                            @Override
                            public void run() {
                                // scroll state 0: idle
                                boolean refresh = recyclerView != null && (recyclerView.getScrollState() == 0
                                        || !recyclerView.isComputingLayout());

                                // The single cell is refreshed only when the index is inside the
                                // adapter and the list is idle or not laying out; if both fail, or
                                // if refreshItemRange throws, the whole current group is reloaded
                                // instead.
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
                        // "true" is matched case-insensitively. A missing extras map throws and is
                        // swallowed by the catch.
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
        if (event.getWhat() == SettingService.eventCodeGroupState) {
            final String flag = (String) event.getData();
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    // Unlike the Wi-Fi flag, this one must be exactly "true", and a null flag
                    // counts as false.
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
        if (event.getWhat() == SettingService.eventCodeOpenBookBag) {
            final HashMap<String, String> map = event.getExtra();
            // Null or empty extras are ignored, so no fetch is started.
            if (map != null && map.size() != 0) {
                String bookbagId = map.get("bag_id");
                final String bookbagName = map.get("bag_name");
                new FetchBookBagTask(getActivity(), bookbagId, bookbagName) {
                    @Override
                    protected void onSuccess(Object o) throws Exception {
                        BookBag bookBag = (BookBag) o;
                        onBagLoaded(bookBag);
                    }

                    protected void onBagLoaded(BookBag bookBag) throws Exception {
                        // The base success handling runs first. The group is shown and its books
                        // loaded only for a non-null bag.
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
                    // The new-year flag is cleared before blinking, so the blink happens at most
                    // once per time the flag is set.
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
        if (event.getWhat() == SettingService.eventCodeFeedReturned) {
            Logger.error("tag_feed", "养肥区有书籍放回书架");
            new BookFeedAllListTask(getContext()) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    List<BookFeed> bookFeeds = (List<BookFeed>) o;
                    onFeedLoaded(bookFeeds);
                }

                protected void onFeedLoaded(List<BookFeed> bookFeeds) throws Exception {
                    // The base success handling runs before the feed status is refreshed.
                    super.onSuccess(bookFeeds);
                    refreshFeedStatus();
                }
            }.execute();
            return;
        }

    }

    /**
     * Shows the new-year tip on the fragment it holds weakly.
     */
    public static class RefreshShelfTask extends ShelfTask {
        private WeakReference<BookShelfFragment> fragmentRef;

        public RefreshShelfTask(BookShelfFragment bookShelfFragment) {
            this.fragmentRef = new WeakReference<BookShelfFragment>(bookShelfFragment);
        }

        @Override
        public void run() {
            BookShelfFragment bookShelfFragment = fragmentRef.get();
            bookShelfFragment.showNewYearTip();
        }
    }

    RefreshShelfTask refreshTask;

    /**
     * Any edit selection is cleared first. For the grouped state the view switches back to the
     * default group if needed and then reloads it; otherwise the current group reloads silently.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == listView) {
            List<String> bookIdList = new ArrayList<String>();
            BookBag bookBag = (BookBag) groupAdapter.getItem(position).getData();
            for (AdapterItem adapterItem : shelfAdapter.getItems()) {
                if (adapterItem.getData() instanceof Book) {
                    if (((SelectState) adapterItem.getState()).isSelected()) {
                        Book book = (Book) adapterItem.getData();
                        // The target group id is written onto the selected Book objects in memory
                        // before the move. When the new-group entry (id -1) is tapped, they keep
                        // -1 until the dialog finishes.
                        book.setGroupId(bookBag.getGroupId());
                        bookIdList.add(book.getBookID());
                    }
                }
            }
            if (bookIdList.size() == 0) {
                ToastUtil.show(getActivity(), "请先选择书籍");
            } else {
                closeEditPopup();
                if (bookBag.getGroupId() == -1) {
                    showGroupDialog((BookBag) null, bookIdList);
                } else {
                    moveBooks(bookIdList, bookBag.getGroupId());
                }
            }
        }
    }

    /**
     * Picks the h5 or native cartoon reader and asks for confirmation first when on mobile data.
     * refreshCount is passed to the native reader.
     */
    private void openCartoonBook(Book book) {
        // Prefixing with "" turns a null format into "null", which is simply not h5, so a null
        // format cannot throw here.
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
            // On mobile data the reader opens only after the user confirms. Cancel does nothing.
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
            // With no Wi-Fi and no mobile data the book opens without a prompt, and only the h5
            // path reports a read.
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
        AppUtils.reportEvent(getActivity(), "Cartoon_Read", map);
    }

    /**
     * Builds the click statistics for a book and returns null for a null book. Only source "6" or
     * "7" gets a type label. Imported books report their title as book_id and never get a discount
     * entry.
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
                    // fromMap entries are copied last, so a key such as book_id or type in fromMap
                    // overwrites the value set above. A non-String key throws, which stops the
                    // copy, but the partly filled map is still returned.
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
     * Does nothing for a null book or an empty id. The order of the checks matters: H5 format,
     * then cartoon, mp3, PDF, then the animated open. Only the animated open needs contentRoot.
     */
    private void openBook(final Book book, final View view) {
        if (book == null) return;
        if (StringUtil.isEmpty(book.getBookID())) return;

        // A click that comes from anchorView is not recorded as an item click.
        if (view != anchorView) {
            UploadManager.addToDB(createBehaviorEvent(ActionType.click, buildBookStatMap(book), "书籍_item"));
        }
        String fromSource = book.getFromSource();
        // Source "7" books with no read record yet are reported as a first read from inside the
        // shelf.
        if (StringUtil.isNotEmpty(fromSource) && "7".equals(fromSource.trim())) {
            if (ReadRecordAllListLoadTask.findRecord(book.getBookID()) == null) {
                AppUtils.reportEvent("Shelf_Inside_Book_Read", book.getBookTitle() + "_" + book.getBuiltText());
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
            // A downloaded PDF whose file is missing goes to the details page instead of the
            // reader.
            if (book.isDownloadBook() && !FileUtil.fileExist(AnalyticsUtil.getBookPath(book))) {
                startActivity(BookDetailsActivity.buildIntent(SupperApplication.getInstance(), book.getBookID(), book.getBookTitle(), BookShelfFragment.class.getSimpleName() + "_a"));
            } else {
                BookDetailsActivity.start(book, getActivity(), book.getBookSF());
                setCurrentBookId(bookId);
            }
            return;
        }

        // Without a content root there is nothing to animate over, so the details page opens
        // directly.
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
     * Plays the book-open animation over contentRoot and then opens the reader. If the animation
     * throws, the details page opens instead, with the shelf added to the report pages.
     */
    private void openBookWithAnimation(View view, final String bookId, final int bgIndex, final Book book) {
        int result = -1;
        final String pageName = AppPage.shu_jia.name();
        final String source = getSourceName();
        try {
            // Blocks further shelf clicks while the open animation runs. Every exit clears it
            // again: the finish callback, the catch block, or a negative result from open().
            clickDisabled = true;
            result = bookBackground.open(getActivity(), contentRoot, view, bookId, bgIndex, new BookOpenAnimation.OnOpenFinishedListener() {
                @Override
                public void onFinished() {
                    openBook(book, (MainActivity) getActivity(), -1, pageName, source);
                    setCurrentBookId(bookId);
                    if (AccountUtils.getShelfStyle() == 4) {
                        int lastIndex = groupList != null ? groupList.size() : -1;
                        // In shelf style 4 the list scrolls to the last group entry, offset by the
                        // header views. Example: 5 groups and 1 header gives position 5.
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
        // A negative result means the animation did not start. Only -2 still opens the book
        // directly; any other negative value opens nothing.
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
     * Stores the id as the last opened book and asks the shelf to reload if the id changed.
     */
    public static void setCurrentBookId(String bookId) {
        saveCurrentBookId(bookId, true);
    }

    /**
     * Sends a read-record event carrying book_index and book_id as strings. The read-record branch
     * of executeEvent reloads the record and does not read these extras.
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
     * The index is sent as a decimal string. The cover-changed handler parses it and skips
     * negative values.
     */
    public static void sendBookCoverUpdateEvent(String id, MessageSender sender, int idx) {
        Event event = new Event(findLocation(BookShelfFragment.class), SettingService.eventCodeCoverChanged);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("book_index", "" + idx);
        map.put("book_id", id);
        event.setExtra(map);
        sender.sendEvent(event);
    }

    private static void saveCurrentBookId(String currentBookId, boolean sendReloadEvent) {
        String lastID = AccountUtils.getLastBookId();
        AccountUtils.setLastBookId(currentBookId);
        // The reload event is sent only when the id really changes, compared case-insensitively,
        // so reopening the same book does not reload the shelf.
        if (sendReloadEvent && !lastID.equalsIgnoreCase(currentBookId)) {
            sendReloadEvent();
        }
    }

    public static void sendRefreshEvent() {
        Event event = new Event(findLocation(BookShelfFragment.class), SettingService.eventCodeReloadShelf);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

    /**
     * Sends the same reload-shelf event as sendRefreshEvent. executeEvent handles it by reloading
     * the current group.
     */
    public static void notifyShelfReload() {
        Event event = new Event(findLocation(BookShelfFragment.class), SettingService.eventCodeReloadShelf);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

    /**
     * Handled by executeEvent as a request to load online book updates.
     */
    public static void sendRefreshListEvent() {
        Event event = new Event(findLocation(BookShelfFragment.class), SettingService.eventCodeOnlineUpdates);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

    /**
     * Confirming deletes this one book by its string id, with fromFeed false. Cancel does nothing.
     */
    private class SingleBookCallback implements DialogResultListener {
        private Book book;

        public SingleBookCallback(Book book) {
            this.book = book;
        }

        @Override
        public void onOK(Bundle data) {
            List<String> bookIDList = new ArrayList<String>();
            bookIDList.add(book.getBookID());
            deleteBooks(null, bookIDList, false);
        }

        @Override
        public void onCancel(Bundle data) {

        }
    }

    /**
     * Confirming calls deleteBooks with the integer ids and the fromFeed flag given here. Cancel
     * does nothing.
     */
    private class BatchMoveCallback implements DialogResultListener {
        List<Integer> bookIds;
        boolean fromFeed;

        public BatchMoveCallback(List<Integer> bookIds, boolean fromFeed) {
            this.bookIds = bookIds;
            this.fromFeed = fromFeed;
        }

        @Override
        public void onCancel(Bundle data) {

        }

        @Override
        public void onOK(Bundle data) {
            deleteBooks(bookIds, null, fromFeed);
        }
    }

}
