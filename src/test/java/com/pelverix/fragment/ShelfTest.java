/*
 * Drives the bookshelf screen end to end under Robolectric. One StubServer per class serves data
 * from stubs/server/data, and its address is published in the server.url system property. Each
 * test resets storage, opens MainActivity, and reaches into BookShelfFragment's private fields and
 * methods by reflection to read the shelf, open menus and answer dialogs. Shelf items are turned
 * into "B:id" and "G:name" strings so tests can assert on contents and positions. Much of the work
 * is posted or runs on other threads, so nearly every action is followed by settle().
 */
package com.pelverix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.core.sdk.core.Event;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookFeedListActivity;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.DataLineUploadActivity;
import com.pelverix.activity.FileBrowserActivity;
import com.pelverix.activity.FreeLimitActivity;
import com.pelverix.activity.LoginActivityNew;
import com.pelverix.activity.MyReadingRecordActivity;
import com.pelverix.activity.SignDetailActivity;
import com.pelverix.activity.UserCloudBookShelfCategoryActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.HotActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.db.DbTestSupport;
import com.pelverix.db.GroupDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookExtraInfo;
import com.pelverix.model.BookFeed;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import roboguice.RoboGuice;
import scheduler.ShelfTaskManager;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    private static StubServer server;

    private MainActivity main;

    private BookShelfFragment shelf;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/server/data"));
        // The property is set from url() only after start, so it names the address the server
        // actually bound.
        server.start(0);
        System.setProperty("server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so the property does not carry over into other test classes run in the same JVM.
        System.clearProperty("server.url");
    }

    @Before
    public void showShelf() throws Exception {
        // The reset comes before the activity is built, so the shelf loads from fresh storage.
        DbTestSupport.reset();
        openMain();
    }

    /** The main screen opens; it shows the shelf. */
    private void openMain() throws Exception {
        // setup() takes the activity through create, start and resume, so the shelf fragment is
        // attached and can be found by its container id.
        main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(android.app.Application.class.cast(
                org.robolectric.RuntimeEnvironment.getApplication()))).setup().get();
        shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentById(R.id.act_main_page_shelf);
        settle();
    }

    private static void settle() throws Exception {
        // Runs 40 rounds of 50 ms of looper time plus 25 ms of real sleep, which totals 2 s of
        // posted work and about 1 s of wall time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets work on other threads finish and post its results before the
            // next idle picks them up.
            Thread.sleep(25);
        }
    }

    private Object field(String name) throws Exception {
        // getDeclaredField only sees fields declared on BookShelfFragment itself, not inherited
        // ones; setAccessible opens private fields.
        Field f = BookShelfFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(shelf);
    }

    private ShelfAdapter adapter() throws Exception {
        return (ShelfAdapter) field("shelfAdapter");
    }

    /** The shelf's items as "B:id" (book; the add tile is "B:DEFAULT") or "G:name" (group). */
    private List<String> items() throws Exception {
        List<String> out = new ArrayList<>();
        for (AdapterItem it : adapter().getItems()) {
            Object d = it.getData();
            // An item that is neither a Book nor a BookBag is listed by String.valueOf, so every
            // adapter item keeps its place and indexes stay aligned with adapter positions.
            out.add(d instanceof Book ? "B:" + ((Book) d).getBookID() : d instanceof BookBag ? "G:" + ((BookBag) d).getGroupName() : String.valueOf(d));
        }
        return out;
    }

    private int position(String item) throws Exception {
        // Returns -1 when the item is absent. The index equals the adapter position only because
        // items() keeps one entry per adapter item, in order.
        return items().indexOf(item);
    }

    private AlertDialog menuOf(String item) throws Exception {
        // showBookMenu must report true; the menu is then taken to be whichever AlertDialog was
        // shown last.
        assertTrue(shelf.showBookMenu(new View(main), position(item)));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(AlertDialog dialog, String entry) throws Exception {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their exact text, so a change of wording in the menu ends in
            // the "no entry" error.
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Robolectric's shadow clicks the row as a user would, and settle() then runs
                // whatever the choice posts.
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static void answer(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Passing null answers a confirmation that has no text field, so only the positive button
        // is pressed.
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        // The positive button submits the typed text or confirms, and settle() then lets the shelf
        // reload.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void shelfTabListsTheBuiltInBooksAndTheAddTile() throws Exception {
        List<String> items = items();
        // Books 1001 and 1002 must be on a fresh shelf; the message prints the actual list if they
        // are missing.
        assertTrue(items.toString(), items.contains("B:1001") && items.contains("B:1002"));
        // The add tile is expected to be the last item.
        assertEquals("B:DEFAULT", items.get(items.size() - 1));
    }

    @Test
    public void tappingABookOpensTheReader() throws Exception {
        RecyclerView rv = (RecyclerView) field("recyclerView");
        // The list is measured and laid out explicitly at 1080x1920 so the RecyclerView creates
        // view holders that can be clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        settle();
        // Adapter positions of the wrapping RecyclerView count header views first, so the first
        // book sits right after them.
        int first = ((com.pelverix.recyclerview.WrapRecyclerView) rv).getHeaderViewCount();
        rv.findViewHolderForAdapterPosition(first).itemView.performClick();
        settle();
        // A further 1.2 s of real time, then another settle, gives slower steps time to start the
        // reader before the intent is read.
        Thread.sleep(1200);
        settle();
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(BookReadingActivityNew.class.getName(), reader.getComponent().getClassName());
    }

    @Test
    public void groupIsCreatedOpenedAndLeftWithBack() throws Exception {
        // A book's menu entry moves it to another group. In the group list that follows, the last
        // row is the one that asks for a new group's name.
        choose(menuOf("B:1001"), "移动至其它分组");
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(groups).clickOnItem(groups.getListView().getAdapter().getCount() - 1);
        settle();
        answer("我的分组");
        // Once the book is in the new group it leaves the top level, and the group appears as a G:
        // item.
        assertTrue(items().contains("G:我的分组"));
        assertFalse(items().contains("B:1001"));

        // Clicking a group opens it: the top title shows its name and the shelf lists its books.
        shelf.onItemClick(new View(main), position("G:我的分组"));
        settle();
        assertEquals("我的分组", ((TextView) main.findViewById(R.id.fg_book_shelf_top_title)).getText().toString());
        assertTrue(items().contains("B:1001"));

        // Inside a group, back is consumed (returns true) and brings the shelf back to the top
        // level with the group item.
        assertTrue(shelf.onBackKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        settle();
        assertTrue(items().contains("G:我的分组"));
    }

    @Test
    public void groupMenuRenamesAndDeletesWithItsBooks() throws Exception {
        choose(menuOf("B:1002"), "移动至其它分组");
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(groups).clickOnItem(groups.getListView().getAdapter().getCount() - 1);
        settle();
        answer("待改");

        // The group's own menu offers renaming, which asks for a new name through a text dialog.
        choose(menuOf("G:待改"), "重命名");
        answer("已改名");
        assertTrue(items().contains("G:已改名"));

        // This delete entry removes the group together with its books, after a confirmation dialog
        // that has no text field.
        choose(menuOf("G:已改名"), "删除此分组(包括书籍)");
        answer(null);
        assertFalse(items().contains("G:已改名"));
        assertFalse(items().contains("B:1002"));
    }

    @Test
    public void editModeSelectsAndDeletesTheSelectedBook() throws Exception {
        // selectAll is private, so it is invoked by reflection; the assertions below show it also
        // switches the shelf into edit mode.
        java.lang.reflect.Method selectAll = BookShelfFragment.class.getDeclaredMethod("selectAll");
        selectAll.setAccessible(true);
        selectAll.invoke(shelf);
        settle();
        assertTrue((Boolean) field("editMode"));
        // The add tile is expected to leave the shelf while edit mode is on.
        assertFalse("the add tile leaves in edit mode", items().contains("B:DEFAULT"));

        // In edit mode a click selects the book instead of opening it, and the delete label ends
        // with the selected count in parentheses.
        shelf.onItemClick(new View(main), position("B:1001"));
        TextView delete = main.findViewById(R.id.fg_book_shelf_delete);
        assertTrue(delete.getText().toString().endsWith("(1)"));
        delete.performClick();
        settle();
        // The deletion only happens after its confirmation dialog is answered.
        answer(null);
        assertFalse(items().contains("B:1001"));
    }

    @Test
    public void addTileOpensTheFreeList() throws Exception {
        // The add tile is located by its "B:DEFAULT" entry and leads to HotActivity.
        shelf.onItemClick(new View(main), position("B:DEFAULT"));
        settle();
        assertEquals(HotActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastReadBookFillsTheHeaderAndOpensFromIt() throws Exception {
        // Giving book 1002 a read record makes it the last read book, so reloading the current
        // group fills the header with it.
        ReadRecord r = ReadRecord.create("1002");
        r.setLastReadDate("2026-01-01 10:00:00");
        ReadRecordDao.getReadRecordDao().saveReadRecord(r);
        // reloadGroup is private and is passed the group currently shown, which is read from
        // currentGroup.
        java.lang.reflect.Method reload = BookShelfFragment.class.getDeclaredMethod("reloadGroup", BookBag.class);
        reload.setAccessible(true);
        reload.invoke(shelf, field("currentGroup"));
        settle();
        assertEquals("最近阅读", ((TextView) field("lastReadTextView")).getText().toString());
        assertEquals("1002", ((Book) field("currentBook")).getBookID());

        ((View) field("anchorView")).performClick();
        settle();
        Thread.sleep(1200);
        settle();
        // The reader must have been started from the header's anchor view.
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertNotNull(reader);
        // The book id travels as a serializable extra; String.valueOf lets the comparison work
        // whatever type it was stored as.
        assertEquals("1002", String.valueOf(reader.getSerializableExtra("book_id")));
    }

    @Test
    public void bookMenuOpensTheDetailsWithItsReadButton() throws Exception {
        // The details screen is opened through the menu entry whose text is 查看详情.
        choose(menuOf("B:1001"), "查看详情");
        Intent details = shadowOf(main).getNextStartedActivity();
        // The started intent builds the details screen itself, whose read button must in turn
        // start the reader.
        BookDetailsActivity page = Robolectric.buildActivity(BookDetailsActivity.class, details).setup().get();
        settle();
        assertTrue(((TextView) page.findViewById(R.id.act_book_details_title)).getText().length() > 0);
        page.findViewById(R.id.act_book_details_read).performClick();
        assertEquals(BookReadingActivityNew.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- jobs 12-22: sort, adding books, feed pool, updates, banners, top bar, guides, requests, statistics ----

    private BookDao bookDao() {
        // The DAO is taken from the RoboGuice injector of the running activity rather than being
        // constructed here.
        return RoboGuice.getInjector(main).getInstance(BookDao.class);
    }

    private void tap(int id) throws Exception {
        // Clicks a view of the main screen by its id, then lets the resulting work run.
        main.findViewById(id).performClick();
        settle();
    }

    private View popup() throws Exception {
        // The fragment holds its open popup in popupWindow; calling this with no popup open fails
        // with a NullPointerException.
        return ((PopupWindow) field("popupWindow")).getContentView();
    }

    private void tapInPopup(int id) throws Exception {
        popup().findViewById(id).performClick();
        settle();
    }

    private void openAddPopup() throws Exception {
        // The add-books popup is reached through the sort menu's import entry.
        tap(R.id.fg_book_shelf_sort_list);
        tapInPopup(R.id.popup_book_sort_tv_sort_import_book);
    }

    private Intent started(Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen is checked
        // once, in the order it was started.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), i);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private <T extends android.app.Activity> T open(Class<T> screen) throws Exception {
        // The screen is built from the intent the shelf started, so it sees the same extras.
        T page = Robolectric.buildActivity(screen, started(screen)).setup().get();
        settle();
        return page;
    }

    private static View content(android.app.Activity page) {
        // The screen's content container is expected to hold its list or panel as its first child.
        return ((ViewGroup) page.findViewById(R.id.act_shelf_page_content)).getChildAt(0);
    }

    private static void pick(ListView list, String rowStart) throws Exception {
        // Rows are matched on their leading text, and the first match is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(rowStart)) {
                // A null view is enough here: performItemClick passes the position and id on to
                // the list's item click listener.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + rowStart);
    }

    private boolean shows(String title) throws Exception {
        for (AdapterItem it : adapter().getItems()) {
            // Titles are compared exactly; the import tests expect a file such as walden.txt to
            // show on the shelf as walden.
            if (it.getData() instanceof Book && title.equals(((Book) it.getData()).getBookTitle())) {
                return true;
            }
        }
        return false;
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the network reported as active by ConnectivityManager with a connected one of
        // the given type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The badge of a shelf item as drawn ("" when hidden). */
    private String badgeOf(String item) throws Exception {
        RecyclerView rv = (RecyclerView) field("recyclerView");
        // An 8000-pixel-tall layout makes view holders exist even for items far down the shelf.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        // The adapter position is the header count plus the item's index among shelf items.
        int at = ((com.pelverix.recyclerview.WrapRecyclerView) rv).getHeaderViewCount() + position(item);
        TextView badge = rv.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.item_book_shelf_badge);
        // A badge that is not VISIBLE counts as empty, whatever text it holds.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /**
     * Empties the fragment's loadCounts and onlineBookInfoMap, so the next refresh starts without
     * any earlier online info.
     */
    private void clearOnlineInfo() throws Exception {
        ((Map<?, ?>) field("loadCounts")).clear();
        ((Map<?, ?>) field("onlineBookInfoMap")).clear();
    }

    private static void send(int what, Object data, HashMap<String, String> extra) {
        // The event is addressed to the location the fragment is found under and is sent through
        // the application's default sender, as other screens would send it.
        Event e = new Event(BookShelfFragment.findLocation(BookShelfFragment.class), what);
        e.setData(data);
        e.setExtra(extra);
        SupperApplication.getDefaultMessageSender().sendEvent(e);
    }

    @Test
    public void sortLabelCyclesTheSortTypesAndTheShelfFollows() throws Exception {
        // This imported book has the smallest download time and a Latin title, so each sort order
        // puts it at a known end of the shelf, as asserted below.
        Book local = new Book();
        local.setBookID("local1");
        local.setBookTitle("Abc");
        local.setBookFormat("txt");
        local.setBookFrom(Book.FROM_IMPORT);
        local.setDownloadTime(1L);
        bookDao().saveBook(local);
        // The refresh event makes the shelf pick up the book saved straight into storage.
        BookShelfFragment.sendRefreshEvent();
        settle();
        tap(R.id.fg_book_shelf_sort_list);
        // The sort popup's edit-shelf entry brings up the sort label.
        tapInPopup(R.id.popup_book_sort_tv_sort_edit_book_shelf);
        TextView label = main.findViewById(R.id.fg_book_shelf_sort_name);
        assertEquals("最近阅读", label.getText().toString());
        assertEquals("B:local1", items().get(items().size() - 1));
        // Each click moves on to the next sort type and re-sorts. After three clicks the label is
        // back to its first text, stored as type 4, while title sort is stored as 1.
        label.performClick();
        settle();
        assertEquals("书名排序", label.getText().toString());
        assertEquals("B:local1", items().get(0));
        assertEquals(1, AccountUtils.getBookShelfSortType());
        label.performClick();
        settle();
        assertEquals("最近下载", label.getText().toString());
        assertEquals("B:local1", items().get(items().size() - 1));
        label.performClick();
        settle();
        assertEquals("最近阅读", label.getText().toString());
        assertEquals(4, AccountUtils.getBookShelfSortType());
    }

    @Test
    public void localFileIsImportedThroughTheFileBrowser() throws Exception {
        // One .txt file at the storage root and one .doc inside notes/ give the browser a file to
        // import and a folder with nothing importable.
        write(new File(Environment.getExternalStorageDirectory(), "walden.txt"), "Once upon a time.");
        write(new File(Environment.getExternalStorageDirectory(), "notes/todo.doc"), "nothing to import");
        openAddPopup();
        tapInPopup(R.id.popup_book_shelf_add_import_local);
        FileBrowserActivity browser = open(FileBrowserActivity.class);
        // a folder with nothing to import: the way up and the note
        pick((ListView) content(browser), "notes/");
        ListView list = (ListView) content(browser);
        // Inside notes/ only the ".." row is left, so the .doc is not offered.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("..", list.getAdapter().getItem(0));
        TextView empty = browser.findViewById(R.id.act_shelf_page_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty view is shown with its message when a folder has nothing to import.
        assertEquals("没有可导入的文件", empty.getText().toString());
        pick(list, "..");
        // Picking the .txt imports it, and it then shows on the shelf by its name without the
        // extension.
        pick((ListView) content(browser), "walden.txt");
        assertTrue(shows("walden"));
    }

    @Test
    public void importedFileOpensFromItsFileAndIsLeftWithoutAsking() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "walden.txt"), "Once upon a time.");
        openAddPopup();
        tapInPopup(R.id.popup_book_shelf_add_import_local);
        // The imported file is picked in the file browser that the add popup opens.
        pick((ListView) content(open(FileBrowserActivity.class)), "walden.txt");
        for (AdapterItem it : adapter().getItems()) {
            if (it.getData() instanceof Book && "walden".equals(((Book) it.getData()).getBookTitle())) {
                // The reader is opened by clicking the shelf item titled walden, at its index
                // among the adapter items.
                shelf.onItemClick(new View(main), adapter().getItems().indexOf(it));
            }
        }
        settle();
        Thread.sleep(1200);
        settle();
        BookReadingActivityNew reader = open(BookReadingActivityNew.class);
        Field page = BookReadingActivityNew.class.getDeclaredField("readerView");
        page.setAccessible(true);
        // the page shows the file's text
        assertEquals("\u3000\u3000Once upon a time.", ((com.pelverix.core.wdiget.SimpleReaderView) page.get(reader))
                .getCurPageInfo().getItems().get(0).getContent());
        // Back in the reader must finish it without asking anything.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertTrue(reader.isFinishing());
        AlertDialog last = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Passes when no dialog was ever shown or when the last one is no longer showing.
        assertTrue(last == null || !last.isShowing());
    }

    @Test
    public void cloudShelfBookIsPutOnTheShelfAndItsCommunityPageCarriesTheUsersToken() throws Exception {
        User user = new User();
        user.setUserID("u1001");
        user.setLgaxy("123456");
        // The saved user is the account for the steps below, and the token checked at the end must
        // belong to its id u1001.
        AccountUtils.saveUser(user);
        openAddPopup();
        tapInPopup(R.id.popup_book_shelf_add_import_from_yun);
        // Picking the cloud shelf row starting with 园丁手记 puts book 1003 on the shelf.
        pick((ListView) content(open(UserCloudBookShelfCategoryActivity.class)), "园丁手记");
        assertTrue(items().contains("B:1003"));
        // a page of the app has had the user's token fetched; the book's community page carries it
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(main, "活动", server.url() + "/page", false)).setup().get();
        ((com.pelverix.common.H5BridgeInterface) shadowOf(page.getWebView()).getJavascriptInterface("HostSdk")).getInfo();
        // The getInfo call through the page's HostSdk interface is what fetches the user's token
        // before the book is opened.
        settle();
        shelf.onItemClick(new View(main), position("B:1003"));
        settle();
        Thread.sleep(1200);
        settle();
        BookReadingActivityNew reader = open(BookReadingActivityNew.class);
        Field comments = BookReadingActivityNew.class.getDeclaredField("commentsButton");
        comments.setAccessible(true);
        ((View) comments.get(reader)).performClick();
        // The community link is read from the EXTRA_URL extra of the page the comments button
        // started.
        String community = open(WebViewActivity.class).getIntent().getStringExtra(WebViewActivity.EXTRA_URL);
        reader.finish();
        // tokenOwner must name u1001 for the token carried in the link's query parameter.
        assertEquals("u1001", server.tokenOwner(android.net.Uri.parse(community).getQueryParameter("token")));
    }

    @Test
    public void wifiTransferTakesAnUploadedBookOntoTheShelf() throws Exception {
        // A connected WiFi network is reported before the upload entry is used.
        network(ConnectivityManager.TYPE_WIFI);
        openAddPopup();
        tapInPopup(R.id.popup_book_shelf_add_wifi_upload_2);
        // Half a second of real time for the transfer to start before its address is read.
        Thread.sleep(500);
        settle();
        String address = ((TextView) popup().findViewById(R.id.popup_upload_wifi_tv_address)).getText().toString();
        String local = "http://127.0.0.1" + address.substring(address.lastIndexOf(':'));
        HttpURLConnection post = (HttpURLConnection) new URL(local + "/upload").openConnection();
        post.setDoOutput(true);
        // Redirects are not followed, so the 303 reply itself can be checked.
        post.setInstanceFollowRedirects(false);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        // A hand-built multipart body with boundary b0 that carries one UTF-8 file, 夜航.txt, with
        // the text 第一章.
        post.getOutputStream().write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"夜航.txt\"\r\nContent-Type: text/plain\r\n\r\n第一章\r\n--b0--\r\n".getBytes("UTF-8"));
        // The upload is answered with 303 See Other, and the book must then be on the shelf.
        assertEquals(303, post.getResponseCode());
        settle();
        assertTrue(shows("夜航"));
        // The transfer page served at the root must list the uploaded file by name.
        String page = new String(new URL(local + "/").openStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("夜航.txt"));
        tapInPopup(R.id.popup_upload_wifi_btn_cancel);
        // After cancel, opening the page must fail with an IOException; if it succeeds, the test
        // fails because the server is still running.
        try {
            new URL(local + "/").openStream().close();
            throw new AssertionError("still serving after cancel");
        } catch (java.io.IOException stopped) {
            // the transfer stopped with the popup
        }
    }

    @Test
    public void cableTransferImportsTheCopiedBooks() throws Exception {
        // With a mobile rather than WiFi connection active, the upload popup's data-line entry is
        // used instead.
        network(ConnectivityManager.TYPE_MOBILE);
        openAddPopup();
        tapInPopup(R.id.popup_book_shelf_add_wifi_upload_2);
        tapInPopup(R.id.popup_upload_data_line);
        DataLineUploadActivity page = open(DataLineUploadActivity.class);
        // The file goes into the books folder of the app's external files directory after the
        // screen opens; clicking the content's second child then imports it.
        write(new File(page.getExternalFilesDir(null), "books/cable.txt"), "text");
        ((ViewGroup) content(page)).getChildAt(1).performClick();
        settle();
        assertTrue(shows("cable"));
    }

    @Test
    public void feedPoolTakesABookAndItsListGivesItBack() throws Exception {
        // Book 1001 gets a read record, an index event at 0 and a chapter count of 3 before it is
        // moved to the feed pool with 加入养肥区.
        ReadRecord r = ReadRecord.create("1001");
        r.setLastReadDate("2026-01-01 10:00:00");
        ReadRecordDao.getReadRecordDao().saveReadRecord(r);
        BookShelfFragment.sendBookIndexEvent("1001", 0, SupperApplication.getDefaultMessageSender());
        BookExtraInfo extra = new BookExtraInfo();
        extra.setBookId("1001");
        extra.setChapterCount(3);
        BookExtraInfoDao.create(extra);
        settle();
        choose(menuOf("B:1001"), "加入养肥区");
        assertFalse(items().contains("B:1001"));
        ((PopupWindow) field("feedGuideView")).getContentView().findViewById(R.id.pop_feed_guide_setp1_ll).performClick();
        // Clicking the first guide step lets the second step and then the feed pool entry be
        // reached in the popup.
        settle();
        tapInPopup(R.id.pop_feed_guide_setp2_ll);
        tapInPopup(R.id.popup_book_sort_tv_feed_pool);
        ListView pool = (ListView) content(open(BookFeedListActivity.class));
        // The pool holds only the moved book, listed by its title in 《》; picking it puts it back
        // on the shelf.
        assertEquals(1, pool.getAdapter().getCount());
        pick(pool, "《山城夜雨》");
        assertTrue(items().contains("B:1001"));
    }

    @Test
    public void serverReportedChapterUpdateShowsABadge() throws Exception {
        // Book 1001 gets a download time far in the past and the cached online info is cleared, so
        // the refresh must show the update badge for 1001 and no badge for 1002.
        Book book = bookDao().getBook("1001");
        book.setDownloadTime(1600000000000L);
        bookDao().saveBook(book);
        clearOnlineInfo();
        BookShelfFragment.sendRefreshEvent();
        settle();
        assertEquals(main.getString(R.string.shelf_item_update), badgeOf("B:1001"));
        assertEquals("", badgeOf("B:1002"));
    }

    @Test
    public void bannersRecommendationsAndTheTopLeftAdOpenTheirLandings() throws Exception {
        // The banner header is held in bannerHeader, which must be null after its close control is
        // clicked.
        View banner = (View) field("bannerHeader");
        banner.findViewById(R.id.layout_shelf_ad_banner_content_banner_layout).performClick();
        // Each landing is checked through the intent it starts, in click order, with URLs that
        // come from the server data.
        assertEquals("https://example.org/new", started(WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_URL));
        banner.findViewById(R.id.layout_shelf_ad_banner_content_coupon_layout).performClick();
        started(FreeLimitActivity.class);
        ((View) field("bgImage2")).performClick();
        assertEquals("https://example.org/today", started(WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_URL));
        ((View) field("coverRecommendIcon")).performClick();
        assertEquals("https://example.org/free", started(WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_URL));
        // The top-left ad opens the reader straight on book 1001.
        tap(R.id.fg_book_shelf_left_top_ad);
        assertEquals("1001", String.valueOf(started(BookReadingActivityNew.class).getSerializableExtra("book_id")));
        banner.findViewById(R.id.layout_shelf_ad_banner_close_layout_tmp).performClick();
        assertEquals(null, field("bannerHeader"));
    }

    @Test
    public void topBarEntriesOpenTheirScreensAndAreCounted() throws Exception {
        tap(R.id.fg_book_shelf_soft_search);
        started(BookSearchActivity.class);
        tap(R.id.fg_book_shelf_user_icon_new);
        started(LoginActivityNew.class);
        tap(R.id.fg_book_shelf_reading_record);
        started(MyReadingRecordActivity.class);
        tap(R.id.fg_book_shelf_jump_sign);
        started(SignDetailActivity.class);
        // The statistics record may be written late, so the list is polled for up to 20 settle
        // rounds until the reading-record click on the shelf page is found.
        boolean counted = false;
        for (int i = 0; i < 20 && !counted; i++) {
            settle();
            for (tracking.StatRecord r : com.pelverix.db.StatRecordDao.getList()) {
                counted |= "阅读记录_button".equals(r.getTarget()) && "书架".equals(r.getPage());
            }
        }
        assertTrue(counted);
    }

    @Test
    public void guidesAndTipsShowOnceOnTheShelfTab() throws Exception {
        // shelves of earlier screens stay registered (their activities live on): only the next one takes part
        Field listeners = MainActivity.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        // ShelfTaskManager is a singleton whose running task and queue outlive each test, so both
        // are emptied before the new shelf starts.
        Field running = ShelfTaskManager.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(ShelfTaskManager.getInstance(), null);
        Field queue = ShelfTaskManager.class.getDeclaredField("queue");
        queue.setAccessible(true);
        ((List<?>) queue.get(ShelfTaskManager.getInstance())).clear();
        SupperApplication.sharedCounter.set(1);
        openMain();
        boolean guide = false;
        boolean tip = false;
        // Two popups are expected in turn, a guide and a tip. Clicking each one closes it and lets
        // the next appear, and either order passes.
        for (int i = 0; i < 2; i++) {
            View shown = popup();
            guide |= shown.findViewById(R.id.layout_welfare_guide_mark_view) != null;
            tip |= shown.findViewById(R.id.popup_new_year_theme_ok) != null;
            shown.performClick();
            settle();
        }
        assertTrue(guide && tip);
        // A second opening shows neither one again, leaving popupWindow null.
        openMain();
        assertEquals(null, field("popupWindow"));
    }

    @Test
    public void otherScreensOpenABookBagAndSetTheUnreadDot() throws Exception {
        HashMap<String, String> bag = new HashMap<>();
        bag.put("bag_id", "b1");
        bag.put("bag_name", "都市书单");
        // The event stands for another screen opening a book bag, with its id and name in the
        // extras; the shelf then shows the bag's title and books.
        send(SettingService.openFolderEvent, null, bag);
        settle();
        assertEquals("都市书单", ((TextView) main.findViewById(R.id.fg_book_shelf_top_title)).getText().toString());
        assertTrue(items().contains("B:1001") && items().contains("B:1002"));
        // An unread count of 2 sent by event makes the unread dot visible.
        send(SettingService.eventCodeUnreadCount, 2, null);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fg_book_shelf_tips_read_point).getVisibility());
    }
}
