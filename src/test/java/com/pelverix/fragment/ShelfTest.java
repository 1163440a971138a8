package com.pelverix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.HotActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.ShelfAdapter;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.DbTestSupport;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    private static StubServer server;

    private MainActivity main;

    private BookShelfFragment shelf;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/server/data"));
        server.start(0);
        System.setProperty("server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("server.url");
    }

    @Before
    public void showShelf() throws Exception {
        DbTestSupport.reset();
        main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(android.app.Application.class.cast(
                org.robolectric.RuntimeEnvironment.getApplication()))).setup().get();
        shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentById(R.id.act_main_page_shelf);
        settle();
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private Object field(String name) throws Exception {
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
            out.add(d instanceof Book ? "B:" + ((Book) d).getBookID() : d instanceof BookBag ? "G:" + ((BookBag) d).getGroupName() : String.valueOf(d));
        }
        return out;
    }

    private int position(String item) throws Exception {
        return items().indexOf(item);
    }

    private AlertDialog menuOf(String item) throws Exception {
        assertTrue(shelf.showBookMenu(new View(main), position(item)));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(AlertDialog dialog, String entry) throws Exception {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static void answer(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void shelfTabListsTheBuiltInBooksAndTheAddTile() throws Exception {
        List<String> items = items();
        assertTrue(items.toString(), items.contains("B:1001") && items.contains("B:1002"));
        assertEquals("B:DEFAULT", items.get(items.size() - 1));
    }

    @Test
    public void tappingABookOpensTheReader() throws Exception {
        RecyclerView rv = (RecyclerView) field("recyclerView");
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        settle();
        int first = ((com.pelverix.recyclerview.WrapRecyclerView) rv).getHeaderViewCount();
        rv.findViewHolderForAdapterPosition(first).itemView.performClick();
        settle();
        Thread.sleep(1200);
        settle();
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(BookReadingActivityNew.class.getName(), reader.getComponent().getClassName());
    }

    @Test
    public void groupIsCreatedOpenedAndLeftWithBack() throws Exception {
        choose(menuOf("B:1001"), "移动至其它分组");
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(groups).clickOnItem(groups.getListView().getAdapter().getCount() - 1);
        settle();
        answer("我的分组");
        assertTrue(items().contains("G:我的分组"));
        assertFalse(items().contains("B:1001"));

        shelf.onItemClick(new View(main), position("G:我的分组"));
        settle();
        assertEquals("我的分组", ((TextView) main.findViewById(R.id.fg_book_shelf_top_title)).getText().toString());
        assertTrue(items().contains("B:1001"));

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

        choose(menuOf("G:待改"), "重命名");
        answer("已改名");
        assertTrue(items().contains("G:已改名"));

        choose(menuOf("G:已改名"), "删除此分组(包括书籍)");
        answer(null);
        assertFalse(items().contains("G:已改名"));
        assertFalse(items().contains("B:1002"));
    }

    @Test
    public void editModeSelectsAndDeletesTheSelectedBook() throws Exception {
        java.lang.reflect.Method selectAll = BookShelfFragment.class.getDeclaredMethod("selectAll");
        selectAll.setAccessible(true);
        selectAll.invoke(shelf);
        settle();
        assertTrue((Boolean) field("editMode"));
        assertFalse("the add tile leaves in edit mode", items().contains("B:DEFAULT"));

        shelf.onItemClick(new View(main), position("B:1001"));
        TextView delete = main.findViewById(R.id.fg_book_shelf_delete);
        assertTrue(delete.getText().toString().endsWith("(1)"));
        delete.performClick();
        settle();
        answer(null);
        assertFalse(items().contains("B:1001"));
    }

    @Test
    public void addTileOpensTheFreeList() throws Exception {
        shelf.onItemClick(new View(main), position("B:DEFAULT"));
        settle();
        assertEquals(HotActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastReadBookFillsTheHeaderAndOpensFromIt() throws Exception {
        ReadRecord r = ReadRecord.create("1002");
        r.setLastReadDate("2026-01-01 10:00:00");
        ReadRecordDao.getReadRecordDao().saveReadRecord(r);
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
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertNotNull(reader);
        assertEquals("1002", String.valueOf(reader.getSerializableExtra("book_id")));
    }

    @Test
    public void bookMenuOpensTheDetailsWithItsReadButton() throws Exception {
        choose(menuOf("B:1001"), "查看详情");
        Intent details = shadowOf(main).getNextStartedActivity();
        BookDetailsActivity page = Robolectric.buildActivity(BookDetailsActivity.class, details).setup().get();
        settle();
        assertTrue(((TextView) page.findViewById(R.id.act_book_details_title)).getText().length() > 0);
        page.findViewById(R.id.act_book_details_read).performClick();
        assertEquals(BookReadingActivityNew.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
