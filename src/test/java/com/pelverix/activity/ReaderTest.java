/*
 * Robolectric tests of the reader's core behaviour against a local stub server: saving progress,
 * deep links, the menu and status strip, turning pages by taps and volume keys, the buy page of a
 * paid chapter, the shelf prompt on leaving, and read statistics reaching the server. The helpers
 * settle the main looper, read private fields by reflection and build readers from a book id or
 * any intent. Before each test the database is reset, a user is saved, the needed permissions are
 * granted and the screen metrics are read anew. Readers are closed only by the tests that do so
 * themselves.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.BookDao;
import com.pelverix.db.DbTestSupport;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderTest {

    /**
     * Started once for the class; its URL is published as the server.url system property before
     * any reader opens.
     */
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
        // Cleared so that nothing running afterwards sees the URL of a stopped server.
        System.clearProperty("server.url");
    }

    @Before
    public void loggedIn() throws Exception {
        // Resetting first means a saved read record, a shelf entry or a stat record comes only
        // from the running test.
        DbTestSupport.reset();
        User u = new User();
        u.setUserID("u1001");
        u.setLgaxy("123456");
        AccountUtils.saveUser(u);
        // granted at the launcher, as the reader's ads need them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GuideActivity.REQUIRED_PERMISSIONS);
        // the screen size is kept in statics; an earlier test class may have run on another screen
        com.pelverix.base.SupperApplication.initScreenMetrics(RuntimeEnvironment.getApplication());
    }

    private static void settle() throws Exception {
        // Sixty rounds of 50 ms of looper time and 20 ms of real sleep give 3 s of main-thread
        // work and time for background replies.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static Object field(BookReadingActivityNew a, String name) throws Exception {
        // The lookup is on BookReadingActivityNew itself, so only fields declared there are found.
        Field f = BookReadingActivityNew.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    private static SimpleReaderView page(BookReadingActivityNew a) throws Exception {
        return (SimpleReaderView) field(a, "readerView");
    }

    private static int chapter(BookReadingActivityNew a) throws Exception {
        return page(a).getCurrentReaderRecord().getChapterIndex();
    }

    private static ActivityController<BookReadingActivityNew> open(String bookId) throws Exception {
        Book book = new Book();
        book.setBookID(bookId);
        book.setBookTitle("书" + bookId);
        book.setBookFormat("online");
        // Builds the same open-book intent the app uses and sends it down the single intent path
        // shared with deep links and the details page.
        return open(BookReadingActivityNew.createOpenBookIntent(RuntimeEnvironment.getApplication(), book));
    }

    private static ActivityController<BookReadingActivityNew> open(Intent intent) throws Exception {
        ActivityController<BookReadingActivityNew> c = Robolectric.buildActivity(BookReadingActivityNew.class, intent).setup();
        settle();
        return c;
    }

    private static void back(BookReadingActivityNew a) throws Exception {
        // Calling onKeyDown directly tests the reader's own back handling: closing the menu, the
        // shelf prompt and finishing.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    @Test
    public void progressIsSavedOnPauseAndTheNextOpenStartsThere() throws Exception {
        ActivityController<BookReadingActivityNew> c = open("1002");
        ((View) field(c.get(), "chapterNextView")).performClick();
        settle();
        assertEquals(1, chapter(c.get()));
        // The full lifecycle down to destroy is what stores the record checked next.
        c.pause().stop().destroy();
        settle();
        assertEquals(1, ReadRecordDao.getReadRecordDao().getReadRecord("1002").getChapterIndex());

        // A fresh reader for the same book has to start at the saved chapter, not at the
        // beginning.
        assertEquals(1, chapter(open("1002").get()));
    }

    @Test
    public void deepLinkOpensItsChapterAndANewBookReplacesTheOpenOne() throws Exception {
        // The chapter comes from the query's chapterIndex, so the reader opens at chapter 2 of
        // book 1001.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("shuxiang://app/bookReading?bookId=1001&chapterIndex=2"))
                .setClass(RuntimeEnvironment.getApplication(), BookReadingActivityNew.class);
        ActivityController<BookReadingActivityNew> c = open(link);
        assertEquals(2, chapter(c.get()));

        Book other = new Book();
        other.setBookID("1002");
        other.setBookFormat("online");
        // newIntent delivers a different book to the same activity instance, which then has to
        // switch its record to it.
        c.newIntent(BookReadingActivityNew.createOpenBookIntent(RuntimeEnvironment.getApplication(), other));
        settle();
        assertEquals("1002", page(c.get()).getCurrentReaderRecord().getBookId());
    }

    @Test
    public void menuChapterButtonsProgressBarAndStatusStrip() throws Exception {
        BookReadingActivityNew a = open("1001").get();
        View menu = (View) field(a, "bottomMenuRoot");
        long t = android.os.SystemClock.uptimeMillis();
        // At xxhdpi the 360dp × 640dp screen is 1080 × 1920 px, so x 540 is the horizontal centre
        // and y 900 is near the middle, where a tap opens the menu.
        page(a).onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 900, 0));
        page(a).onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 540, 900, 0));
        settle();
        assertEquals(View.VISIBLE, menu.getVisibility());

        ((View) field(a, "chapterNextView")).performClick();
        settle();
        assertEquals(1, chapter(a));
        ((View) field(a, "chapterPreView")).performClick();
        settle();
        assertEquals(0, chapter(a));

        SeekBar bar = (SeekBar) field(a, "progressDaySeekBar");
        a.onStartTrackingTouch(bar);
        // Dragging to the maximum has to move the reader off the very first position, either to a
        // later chapter or to a later start index.
        bar.setProgress(bar.getMax());
        a.onProgressChanged(bar, bar.getMax(), true);
        a.onStopTrackingTouch(bar);
        settle();
        assertTrue(chapter(a) > 0 || page(a).getCurrentReaderRecord().getStartShowableIndex() > 0);

        // The clock has to read as hours of one or two digits and two-digit minutes, for example
        // 9:05 or 21:40.
        assertTrue(((TextView) field(a, "clockText")).getText().toString().matches("\\d{1,2}:\\d{2}"));
        assertTrue(((TextView) field(a, "globalProgressText")).getText().length() > 0);

        back(a);
        assertEquals("back closes the menu first", View.GONE, menu.getVisibility());
    }

    @Test
    public void nextChapterIntoAPaidOneOpensTheBuyPage() throws Exception {
        BookReadingActivityNew a = open("1004").get();
        // Stops clicking as soon as any start is recorded; peek leaves it for
        // getNextStartedActivity to take.
        for (int i = 0; i < 3 && shadowOf(a).peekNextStartedActivity() == null; i++) {
            ((View) field(a, "chapterNextView")).performClick();
            settle();
        }
        Intent buy = shadowOf(a).getNextStartedActivity();
        assertNotNull(buy);
        assertEquals(SignleBuyActivity.class.getName(), buy.getComponent().getClassName());
        // left without buying, as the buy page answers the reader
        shadowOf(a).receiveResult(buy, android.app.Activity.RESULT_CANCELED, null);
        settle();
    }

    @Test
    public void leavingABookNotOnTheShelfOffersToAddIt() throws Exception {
        BookReadingActivityNew a = open("1002").get();
        back(a);
        // Back on a book that is not on the shelf has to show a prompt instead of closing at once.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        // The positive answer both shelves the book and finishes the reader.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(a.isFinishing());
        assertNotNull(RoboGuice.getInjector(a).getInstance(BookDao.class).getBook("1002"));
    }
    @Test
    public void leavingABookOpenedFromItsDetailsPageOffersToAddIt() throws Exception {
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1002", "星港来信", "web")).setup().get();
        settle();
        details.findViewById(com.pelverix.R.id.act_book_details_read).performClick();
        // The reader is opened from the exact intent the details page started, so whatever that
        // page puts in the intent reaches it.
        BookReadingActivityNew a = open(shadowOf(details).getNextStartedActivity()).get();
        back(a);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals("喜欢本书就放入书架吧！", shadowOf(prompt).getMessage().toString());
    }
    private static String position(BookReadingActivityNew a) throws Exception {
        com.pelverix.core.ReadRecord r = page(a).getCurrentReaderRecord();
        // Chapter, start showable index and start index within that showable, joined with slashes
        // so two positions compare as strings.
        return r.getChapterIndex() + "/" + r.getStartShowableIndex() + "/" + r.getStartIndexOfShowable();
    }

    private static void tap(BookReadingActivityNew a, float x) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        // Taps at y 900, near the vertical middle. Only x varies, and the press lasts 50 ms.
        page(a).onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 900, 0));
        page(a).onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 900, 0));
        settle();
    }

    @Test
    public void tapsAndVolumeKeysTurnPagesAndTheStripShowsBattery() throws Exception {
        BookReadingActivityNew a = open("1001").get();
        String first = position(a);
        // On the 1080 px wide screen x 1000 is in the right third (past 720) and x 60 in the left
        // third (under 360).
        tap(a, 1000);
        String second = position(a);
        assertTrue("a tap on the right third turns forward", !first.equals(second));
        tap(a, 60);
        assertEquals("a tap on the left third turns back", first, position(a));

        com.pelverix.core.ReadStyle style = (com.pelverix.core.ReadStyle) field(a, "currentStyle");
        // The mode is changed on the live style object the reader holds, so it takes effect
        // without going through the settings screen.
        style.setVolumeKeyMode(0);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        settle();
        assertEquals("volume keys keep the volume unless the style turns pages with them", first, position(a));
        style.setVolumeKeyMode(1);
        // With mode 1, volume down has to be consumed, returning true, and turn forward to the
        // position of the earlier forward tap.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        settle();
        assertEquals(second, position(a));
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        settle();
        assertEquals(first, position(a));
        // Mode 0 is put back at the end of the test.
        style.setVolumeKeyMode(0);

        // The battery level reaches the strip through a broadcast, and the view's private power
        // field has to end up at 42.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        settle();
        Field power = com.pelverix.widget.BatteryView.class.getDeclaredField("power");
        power.setAccessible(true);
        assertEquals(42, power.getInt(field(a, "batteryView")));
    }

    @Test
    public void readTimeAndChapterViewsReachTheServer() throws Exception {
        ActivityController<BookReadingActivityNew> c = open("1001");
        // 1200 ms of real time passes so that at least one full second of reading is recorded
        // before the reader closes.
        Thread.sleep(1200);
        ((View) field(c.get(), "chapterNextView")).performClick();
        settle();
        c.pause().stop().destroy();
        settle();
        // The stat upload is triggered by hand once the reader has been destroyed and its reading
        // time has been stored.
        app.data.model.UploadManager.submitForStatRecord();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s of wall time until the server reports at least one read second for
        // this device and book, and a stat record contains the marker the test looks for.
        while (server.readSeconds(com.pelverix.service.SettingService.getAppDeviceId(), "1001") < 1
                || server.statRecords().values().stream().noneMatch(r -> r.toString().contains("章节_content"))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
        }
    }
}
