package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.pelverix.core.ReadRecord;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.DbTestSupport;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SearchModel;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import server.StubServer;

/**
 * The reading screen's menus: lists, bookmarks, notes, search, sharing and display settings,
 * each from the reader as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderMenuTest {

    private static StubServer server;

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
    public void loggedIn() throws Exception {
        DbTestSupport.reset();
        User u = new User();
        u.setUserID("u1001");
        u.setLgaxy("123456");
        AccountUtils.saveUser(u);
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static Object field(Activity a, String name) throws Exception {
        Field f = a.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    private static ReadRecord record(BookReadingActivityNew a) throws Exception {
        return ((SimpleReaderView) field(a, "readerView")).getCurrentReaderRecord();
    }

    private static BookReadingActivityNew open(String bookId) throws Exception {
        Book book = new Book();
        book.setBookID(bookId);
        book.setBookTitle("书" + bookId);
        book.setBookFormat("online");
        book.setBookFrom(1);
        BookReadingActivityNew a = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createOpenBookIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        settle();
        return a;
    }

    private static void click(BookReadingActivityNew a, String view) throws Exception {
        ((View) field(a, view)).performClick();
        settle();
    }

    /** Clicks an entry of the "more" popup of the bottom menu. */
    private static void popup(BookReadingActivityNew a, int id) throws Exception {
        click(a, "bottomMenuMore");
        ((PopupWindow) field(a, "popupMenu")).getContentView().findViewById(id).performClick();
        settle();
    }

    /** The sub-screen the reader started for a result, answered with the given result. */
    private static Intent answer(BookReadingActivityNew a, Class<?> screen, int resultCode, Intent result) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(started.intent, resultCode, result);
        settle();
        return started.intent;
    }

    @Test
    public void chapterListOpensThePickedChapter() throws Exception {
        BookReadingActivityNew a = open("1001");
        click(a, "bottomMenuDir");
        answer(a, BookDirNewActivity.class, Activity.RESULT_OK, new Intent("ACTION_BOOK_DIR").putExtra("index", 2));
        assertEquals(2, record(a).getChapterIndex());
    }

    @Test
    public void searchOpensAtTheHit() throws Exception {
        BookReadingActivityNew a = open("1001");
        popup(a, com.pelverix.R.id.popup_book_reading_menu_search_tv);
        // chapter 2, second paragraph: the title and the first paragraph come before it
        String first = "　　学生要找一本三十年前的地理课本。老周记得仓库里有一本，封面已经褪色，书页里还夹着一张车票。";
        answer(a, BookReadSearchActivity.class, Activity.RESULT_OK,
                new Intent().putExtra("search_result", new SearchModel.SearchResultItem(1, "第二章 旧书".length() + first.length() + 3)));
        assertEquals(1, record(a).getChapterIndex());
        assertEquals(2, record(a).getStartShowableIndex());
        assertEquals(3, record(a).getStartIndexOfShowable());
    }

    @Test
    public void eyeProtectModeLaysAFilterOverTheScreen() throws Exception {
        BookReadingActivityNew a = open("1001");
        ShadowSettings.setCanDrawOverlays(true);
        android.view.WindowManager wm = (android.view.WindowManager) RuntimeEnvironment.getApplication().getSystemService(Activity.WINDOW_SERVICE);
        int before = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews().size();
        // the answer of the overlay permission screen
        a.onActivityResult(111, Activity.RESULT_OK, null);
        settle();
        assertEquals(before + 1, ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews().size());
    }
}
