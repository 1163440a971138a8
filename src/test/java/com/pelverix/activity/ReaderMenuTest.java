/*
 * Robolectric tests that open the reading activity for a book served by a local stub server and
 * drive its menus. Each test clicks views read from the activity's private fields by reflection,
 * then checks the reader's record, the note database, toasts and the screens it started. A screen
 * started for a result is handled in four steps: take the started intent with startedForResult,
 * build it as its own activity with drive, act on it, then hand its finishing result back with
 * feedBack. Every reader built by open is kept in a static list and torn down after each test.
 * settle pumps the main looper between steps.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.content.ClipboardManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.core.ReadStyle;
import com.pelverix.db.BookNoteDao;
import com.pelverix.model.Note;
import com.pelverix.model.NoteRegion;
import java.util.List;
import reader.page.PageItem;
import roboguice.RoboGuice;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.pelverix.core.ReadRecord;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.DbTestSupport;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.SearchModel;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSettings;

import server.StubServer;

/**
 * The reading screen's menus: lists, bookmarks, notes, search, sharing and display settings,
 * each from the reader as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderMenuTest {

    /**
     * Shared by every test in the class; its URL goes into the server.url system property before
     * any reader opens, and the share test compares links against it.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/server/data"));
        // url() is read only after start, so the property carries whatever address start settled
        // on.
        server.start(0);
        System.setProperty("server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        // The property is cleared as well, so nothing that runs later sees the URL of a stopped
        // server.
        server.stop();
        System.clearProperty("server.url");
    }

    /**
     * Static so that closeReaders can reach every controller open creates; it is emptied after
     * each test, so it only ever holds the readers of the running test.
     */
    private static final List<ActivityController<BookReadingActivityNew>> opened = new java.util.ArrayList<>();

    /** A reader left open would go on answering the next test's events; the app has one at a time. */
    @After
    public void closeReaders() {
        for (ActivityController<BookReadingActivityNew> c : opened) {
            // Drives each reader through the lifecycle in platform order; destroy without pause
            // and stop first would skip the steps the reader takes on leaving.
            c.pause().stop().destroy();
        }
        opened.clear();
    }

    @Before
    public void loggedIn() throws Exception {
        // Counts such as the note count in the underline test start from this empty database, and
        // the bookmark and note lists then hold only what the running test adds.
        DbTestSupport.reset();
        // notes of earlier tests' readers (never destroyed here) stay in the page builder
        reader.page.PageBuilder.clearNotes();
        User u = new User();
        u.setUserID("u1001");
        u.setLgaxy("123456");
        // Each reader runs as this saved user, so account-bound actions such as bookmarks and
        // notes have an owner.
        AccountUtils.saveUser(u);
    }

    /**
     * Sixty rounds of 50 ms of looper time plus 20 ms of real sleep add up to 3 s of posted and
     * delayed main-thread work and about 1.2 s of wall time. The sleep lets background threads,
     * such as requests to the stub server, finish and post back before the next round runs.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a name declared on a superclass
     * throws NoSuchFieldException here.
     */
    private static Object field(Activity a, String name) throws Exception {
        Field f = a.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    /**
     * The chapter index and start showable index that the tests assert on come from this record,
     * which belongs to the reader view rather than the activity.
     */
    private static ReadRecord record(BookReadingActivityNew a) throws Exception {
        return ((SimpleReaderView) field(a, "readerView")).getCurrentReaderRecord();
    }

    /**
     * setup runs create, start and resume. The controller is registered before settle, so the
     * reader is still torn down in closeReaders if settling throws.
     */
    private static BookReadingActivityNew open(String bookId) throws Exception {
        Book book = new Book();
        book.setBookID(bookId);
        book.setBookTitle("书" + bookId);
        book.setBookFormat("online");
        ActivityController<BookReadingActivityNew> c = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createOpenBookIntent(RuntimeEnvironment.getApplication(), book)).setup();
        opened.add(c);
        settle();
        return c.get();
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

    /** Opens the sub-screen the reader started, as the app would: a device hands it copies of the extras. */
    private static <T extends Activity> T drive(Class<T> screen, Intent started) throws Exception {
        // setup takes the sub-screen through create to resume, and settle then lets it load its
        // data before the test acts on it.
        T s = Robolectric.buildActivity(screen, parceled(started)).setup().get();
        settle();
        return s;
    }

    /**
     * Writing and reading back through a Parcel gives the sub-screen its own extras objects, so
     * nothing it changes can reach the reader's intent.
     */
    private static Intent parceled(Intent intent) {
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            // Writing leaves the position at the end of the data; without this rewind
            // createFromParcel would read from past the written bytes.
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            // Runs in finally so that the parcel is returned to the pool even when reading it back
            // throws.
            p.recycle();
        }
    }

    /** The answer a sub-screen finished with, fed back to the reader. */
    private static void feedBack(BookReadingActivityNew a, Intent started, Activity screen) throws Exception {
        // Only a finishing screen has its final result code and intent set. The reader's own
        // started intent, not the parceled copy, is passed so that Robolectric can match it to the
        // request it was started with.
        assertTrue(screen.isFinishing());
        shadowOf(a).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    private static ShadowActivity.IntentForResult startedForResult(BookReadingActivityNew a, Class<?> screen) {
        // Each call consumes one recorded start, so a second call sees the next one, or null,
        // which fails the assertion.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static void assertStarted(BookReadingActivityNew a, Class<?> screen) {
        // Consumes the next plain start. The copy and translate test relies on this, because its
        // first pick starts nothing.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static void pickRow(Activity screen, int row) throws Exception {
        ListView list = (ListView) screen.findViewById(com.pelverix.R.id.act_reader_sub_page_list);
        // There is no real layout pass, so the list's rows are created here before a row index can
        // be clicked.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        settle();
    }

    /** Long-presses the middle of the page and clicks an entry of the selection menu. */
    private static void selectAndPick(BookReadingActivityNew a, String entry) throws Exception {
        SimpleReaderView page = (SimpleReaderView) field(a, "readerView");
        // The page's middle item is used so that the press lands on text. The press is at x 300
        // and 5 px below the line's raw start y.
        PageItem line = page.getCurPageInfo().getItems().get(page.getCurPageInfo().getItems().size() / 2);
        float y = line.getRawStartY() + 5;
        long t = SystemClock.uptimeMillis();
        page.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        // settle advances the looper by 3 s between down and up, long enough for the press to
        // count as long. The up event's time, 2000 ms after the down, agrees with that.
        settle();
        page.onTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 300, y, 0));
        menuEntry(page, entry).performClick();
        settle();
    }

    private static View menuEntry(SimpleReaderView page, String entry) throws Exception {
        // The selection menu is a private field of the page view, not of the activity, so it is
        // read from SimpleReaderView.
        Field f = SimpleReaderView.class.getDeclaredField("selectionMenu");
        f.setAccessible(true);
        PopupWindow menu = (PopupWindow) f.get(page);
        assertTrue(menu.isShowing());
        ViewGroup items = (ViewGroup) menu.getContentView();
        // Only direct children are scanned, and each is cast to TextView; an entry is matched by
        // its exact text.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (entry.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                return items.getChildAt(i);
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    private static List<Note> notes(BookReadingActivityNew a) throws Exception {
        // The notes are always read for book 1001, the book that every note-counting test opens.
        return RoboGuice.getInjector(a).getInstance(BookNoteDao.class).getNotes("1001");
    }

    @Test
    public void chapterListOpensThePickedChapter() throws Exception {
        BookReadingActivityNew a = open("1001");
        click(a, "bottomMenuDir");
        Intent started = startedForResult(a, BookDirNewActivity.class).intent;
        BookDirNewActivity dir = drive(BookDirNewActivity.class, started);
        // Row 2 of the chapter list is expected to land on chapter index 2, so rows and chapter
        // indices line up for this book.
        pickRow(dir, 2);
        feedBack(a, started, dir);
        assertEquals(2, record(a).getChapterIndex());
    }

    @Test
    public void bookmarkIsAddedAndOpensFromTheList() throws Exception {
        BookReadingActivityNew a = open("1001");
        // The bookmark is placed in chapter 1 and the reader then goes back to chapter 0. Landing
        // on 1 afterwards proves the jump came from the mark list, not from where the reader was.
        click(a, "chapterNextView");
        popup(a, com.pelverix.R.id.popup_book_reading_menu_market_tv);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        click(a, "chapterPreView");
        assertEquals(0, record(a).getChapterIndex());

        click(a, "bottomMenuDir");
        Intent started = startedForResult(a, BookDirNewActivity.class).intent;
        BookDirNewActivity dir = drive(BookDirNewActivity.class, started);
        dir.<RadioButton>findViewById(com.pelverix.R.id.act_book_dir_tab_mark).performClick();
        // After the reset at the start of the test, the one mark added above is row 0.
        pickRow(dir, 0);
        feedBack(a, started, dir);
        assertEquals(1, record(a).getChapterIndex());
    }

    @Test
    public void underlineIsStoredDrawnAndDeleted() throws Exception {
        BookReadingActivityNew a = open("1001");
        int before = notes(a).size();
        selectAndPick(a, "划线");
        assertEquals(before + 1, notes(a).size());
        SimpleReaderView page = (SimpleReaderView) field(a, "readerView");
        NoteRegion r = underline(page);
        assertNotNull("the underline is drawn", r);

        long t = SystemClock.uptimeMillis();
        // A short tap (50 ms) 1 px inside the region's top-left corner hits the underline and
        // opens the selection menu with its delete entry.
        page.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.getStartX() + 1, r.getStartY() + 1, 0));
        page.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.getStartX() + 1, r.getStartY() + 1, 0));
        menuEntry(page, "删除").performClick();
        settle();
        assertEquals(before, notes(a).size());
        assertEquals(null, underline(page));
    }

    private static NoteRegion underline(SimpleReaderView page) {
        // Returns the first region whose action type is 2, or null when the page has none; the
        // check after deletion relies on that null.
        for (NoteRegion r : page.getCurPageInfo().getNoteRegions()) {
            if (r.getPpr().getActionType() == 2) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void noteIsWrittenStoredAndListed() throws Exception {
        BookReadingActivityNew a = open("1001");
        selectAndPick(a, "笔记");
        Intent started = startedForResult(a, BookNoteAddActivity.class).intent;
        BookNoteAddActivity add = drive(BookNoteAddActivity.class, started);
        add.<EditText>findViewById(com.pelverix.R.id.act_reader_sub_page_input).setText("好句子");
        add.findViewById(com.pelverix.R.id.act_reader_sub_page_ok).performClick();
        settle();
        feedBack(a, started, add);
        // After the reset, the note just written is the first one stored for the book.
        assertEquals("好句子", notes(a).get(0).getContent());
        // The page has to draw the note's region as soon as the editor's result comes back,
        // without being reopened.
        assertTrue(((SimpleReaderView) field(a, "readerView")).getCurPageInfo().getNoteRegions().size() > 0);

        click(a, "bottomMenuDir");
        started = startedForResult(a, BookDirNewActivity.class).intent;
        BookDirNewActivity dir = drive(BookDirNewActivity.class, started);
        dir.<RadioButton>findViewById(com.pelverix.R.id.act_book_dir_tab_note).performClick();
        // Row 0 of the note tab is the note just written, and picking it returns the reader to
        // chapter 0, where the note was made.
        pickRow(dir, 0);
        feedBack(a, started, dir);
        assertEquals(0, record(a).getChapterIndex());
    }

    @Test
    public void copyAndTranslateTheSelection() throws Exception {
        BookReadingActivityNew a = open("1001");
        selectAndPick(a, "复制");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().length() > 0);
        assertEquals("文本复制成功", ShadowToast.getTextOfLatestToast());
        selectAndPick(a, "翻译");
        // The translate pick is a plain start, not one for a result, which is why assertStarted is
        // used here.
        assertStarted(a, TranslationActivity.class);
    }

    @Test
    public void sharingTheSelectionShowsACardWithAQrCode() throws Exception {
        BookReadingActivityNew a = open("1001");
        selectAndPick(a, "分享");
        assertEquals(View.VISIBLE, ((View) field(a, "shareRootLayout")).getVisibility());
        // The link shown on the share card has to point at the stub server's /s/ path.
        assertTrue(String.valueOf(field(a, "bookDetailText")).startsWith(server.url() + "/s/"));
        // the card itself goes to the platform's app
        android.content.pm.PackageInfo wechat = new android.content.pm.PackageInfo();
        // Installing a package by this name lets the share dialog offer a target. Its first item
        // then addresses that package, and the send intent has to carry the card as a stream
        // extra.
        wechat.packageName = "com.tencent.mm";
        shadowOf(a.getPackageManager()).installPackage(wechat);
        click(a, "shareButton");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals("com.tencent.mm", send.getPackage());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareTheBook() throws Exception {
        BookReadingActivityNew a = open("1001");
        popup(a, com.pelverix.R.id.popup_book_reading_menu_share);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Searches for the word on the search screen and waits for its hits. */
    private static ListView searchFor(BookReadSearchActivity search, String word) throws Exception {
        search.<EditText>findViewById(com.pelverix.R.id.act_reader_sub_page_input).setText(word);
        search.findViewById(com.pelverix.R.id.act_reader_sub_page_ok).performClick();
        ListView hits = (ListView) search.findViewById(com.pelverix.R.id.act_reader_sub_page_list);
        // Up to 40 settles, about 48 s of wall time in the worst case, are allowed for hits to
        // arrive. The list is returned even if it is still empty, so the caller's assertions fail
        // instead of the test hanging.
        for (int i = 0; i < 40 && hits.getAdapter().getCount() == 0; i++) {
            settle();
        }
        return hits;
    }

    @Test
    public void searchOpensAtTheHit() throws Exception {
        BookReadingActivityNew a = open("1001");
        popup(a, com.pelverix.R.id.popup_book_reading_menu_search_tv);
        Intent started = startedForResult(a, BookReadSearchActivity.class).intent;
        BookReadSearchActivity search = drive(BookReadSearchActivity.class, started);
        searchFor(search, "车票上的日期");
        // pickRow works here because the search screen shows its hits in the same list id as the
        // chapter screen.
        pickRow(search, 0);
        feedBack(a, started, search);
        // chapter 2, second paragraph (the title and the first paragraph come before it)
        assertEquals(1, record(a).getChapterIndex());
        assertEquals(2, record(a).getStartShowableIndex());
    }

    @Test
    public void searchFindsTheWordInEveryChapterWhileChaptersAreLoading() throws Exception {
        // chapters come slowly, so the search reaches chapters the page builders are still loading
        server.setDelay("/chapter/content", 1000);
        try {
            BookReadingActivityNew a = open("1002");
            popup(a, com.pelverix.R.id.popup_book_reading_menu_search_tv);
            Intent started = startedForResult(a, BookReadSearchActivity.class).intent;
            BookReadSearchActivity search = drive(BookReadSearchActivity.class, started);
            ListView hits = searchFor(search, "阿澈");
            // A TreeSet sorts and drops duplicate chapter indices. Several hits in one chapter, or
            // hits in any order, still print as the four indices checked.
            java.util.Set<Integer> chapters = new java.util.TreeSet<>();
            for (int i = 0; i < hits.getAdapter().getCount(); i++) {
                chapters.add(((SearchModel.SearchResultItem) hits.getAdapter().getItem(i)).getChapterIndex());
            }
            assertEquals("[0, 1, 2, 3]", chapters.toString());
        } finally {
            server.setDelay("/chapter/content", 0);
        }
    }

    @Test
    public void fontSizeBackgroundBrightnessAndNightMode() throws Exception {
        BookReadingActivityNew a = open("1001");
        int size = ((ReadStyle) field(a, "currentStyle")).getFontSize();
        click(a, "fontSizePlusView");
        assertTrue(((ReadStyle) field(a, "currentStyle")).getFontSize() > size);
        // One step up followed by one step down has to land back on exactly the starting size.
        click(a, "fontSizeReduceView");
        assertEquals(size, ((ReadStyle) field(a, "currentStyle")).getFontSize());

        GridView themes = (GridView) field(a, "layout_reader_style_font_theme_lv");
        // Item 0 is picked unless it is already the current background, in which case item 1 is
        // picked, so the click always changes the background.
        int other = ((FontThemeAdapter) field(a, "fontThemeAdapter")).getItem(0).getData().getId().equals(
                ((ReadStyle) field(a, "currentStyle")).getBackgroundId()) ? 1 : 0;
        // onItemClick is called directly with a null view, so the reader has to work from the
        // position alone.
        a.onItemClick(themes, null, other, 0);
        settle();
        assertEquals(((FontThemeAdapter) field(a, "fontThemeAdapter")).getItem(other).getData().getId(),
                ((ReadStyle) field(a, "currentStyle")).getBackgroundId());

        click(a, "nightView");
        assertTrue(ReadStyle.isNightMode());
        // Night mode is static state, and toggling it twice leaves later tests in day mode.
        click(a, "nightView");
        assertTrue(!ReadStyle.isNightMode());
    }

    @Test
    public void moreSettingsApplyAndCommentsDetailsAndBatchDownloadOpenTheirScreens() throws Exception {
        BookReadingActivityNew a = open("1001");
        click(a, "moreSettingText");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(BookReadSetting.class.getName(), settings.getComponent().getClassName());
        // turning pages with the volume keys, set there, reaches the reader at once
        pickRow(drive(BookReadSetting.class, settings), 0);
        int start = record(a).getStartShowableIndex();
        a.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        settle();
        // A volume-down page turn can cross into the next chapter, so either a new start index or
        // a new chapter counts as a turn.
        assertTrue(record(a).getStartShowableIndex() != start || record(a).getChapterIndex() != 0);
        click(a, "commentsButton");
        assertStarted(a, BookReadChapterDiscussActivity.class);
        popup(a, com.pelverix.R.id.popup_book_reading_menu_book_detail);
        assertStarted(a, BookDetailsActivity.class);
        popup(a, com.pelverix.R.id.popup_book_reading_menu_download_chapters);
        assertStarted(a, BatchDownloadActivity.class);
    }

    /** Keeps the texts drawn on any canvas: the page builder draws a page's lines on a canvas of its own. */
    @Implements(android.graphics.Canvas.class)
    public static class DrawnTexts extends ShadowLegacyCanvas {
        /**
         * Static, so the test can read what any canvas drew. It is synchronized so adds from the
         * drawing code and the test's reads do not interleave.
         */
        static final List<String> texts = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

        @Implementation
        protected void drawText(String text, float x, float y, android.graphics.Paint paint) {
            texts.add(text);
            // Drawing is passed on after recording, so pages still render as they would without
            // this shadow.
            super.drawText(text, x, y, paint);
        }
    }

    @Test
    @Config(shadows = DrawnTexts.class)
    public void moreSettingsIndentOffReLaysThePageWithoutIndents() throws Exception {
        BookReadingActivityNew a = open("1001");
        click(a, "moreSettingText");
        BookReadSetting settings = drive(BookReadSetting.class, shadowOf(a).getNextStartedActivity());
        // Cleared after the settings screen is up, so only texts drawn after the indent row is
        // picked are checked.
        DrawnTexts.texts.clear();
        pickRow(settings, 1);
        // the page is laid anew, its paragraphs without the leading "　　"
        assertTrue(DrawnTexts.texts.toString(), DrawnTexts.texts.contains("门上的铃铛响了，进来的是每周四都会来的那个学生。"));
    }

    @Test
    public void brightnessBarDimsThePageAndIsSaved() throws Exception {
        BookReadingActivityNew a = open("1001");
        SeekBar bar = (SeekBar) field(a, "styleDaySeekBar");
        a.onStartTrackingTouch(bar);
        // The tracking calls bracket the change as a real drag would, with the progress set on the
        // bar before the listener is told.
        bar.setProgress(20);
        a.onProgressChanged(bar, 20, true);
        a.onStopTrackingTouch(bar);
        // progress 0 lays the darkest overlay (alpha 0.5), 100 none
        assertEquals(0.4f, ((View) field(a, "topPanel")).getAlpha(), 0.001f);
        // The night bar has to follow the day bar's progress, and the alpha is kept in
        // AccountUtils for later readers.
        assertEquals(20, ((SeekBar) field(a, "styleNightSeekBar")).getProgress());
        assertEquals(0.4f, AccountUtils.getBrightnessAlpha(), 0.001f);
    }

    @Test
    public void chapterCommentsAreListed() throws Exception {
        // the fourth chapter of 1002 is the one with comments (its id is no other book's)
        BookReadingActivityNew a = open("1002");
        // Three next-chapter clicks take the reader from index 0 to index 3.
        for (int i = 0; i < 3; i++) {
            click(a, "chapterNextView");
        }
        click(a, "commentsButton");
        Activity discuss = drive(BookReadChapterDiscussActivity.class, shadowOf(a).getNextStartedActivity());
        ListView list = (ListView) discuss.findViewById(com.pelverix.R.id.act_reader_sub_page_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("听雨：二十年的信终于送到了。", list.getAdapter().getItem(0));
    }

    private static File chapterFile(String bookId, String chapterId) {
        // The path comes from the same helper the app uses, so the test checks the files the
        // reader and the download screen write.
        return new File(AnalyticsUtil.getChapterFilePath(bookId, chapterId));
    }

    @Test
    public void batchDownloadFetchesTheFreeChaptersFromTheCurrentOne() throws Exception {
        // at the first chapter: a reader that reached the paid third one would hold its buy page open for later tests
        BookReadingActivityNew a = open("1004");
        popup(a, com.pelverix.R.id.popup_book_reading_menu_download_chapters);
        // The intent is taken before the files are deleted, so the screen starts only once they
        // are gone.
        Intent started = shadowOf(a).getNextStartedActivity();
        // the chapters the reader showed are kept already: the screen is to fetch them anew
        for (String id : new String[]{"1", "2", "3"}) {
            chapterFile("1004", id).delete();
        }
        BatchDownloadActivity screen = drive(BatchDownloadActivity.class, started);
        // Row 0 starts the download from the reader's current chapter.
        pickRow(screen, 0);
        assertTrue(chapterFile("1004", "1").length() > 0);
        assertTrue(chapterFile("1004", "2").length() > 0);
        // paid and not bought
        assertTrue(!chapterFile("1004", "3").exists());
        ListView list = (ListView) screen.findViewById(com.pelverix.R.id.act_reader_sub_page_list);
        // The screen lists 7 rows, and the labels of rows 2 and 3 carry each chapter's state.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("第二章 船舱（已下载）", list.getAdapter().getItem(2));
        assertEquals("第三章 灯塔（需购买）", list.getAdapter().getItem(3));
    }

    @Test
    public void eyeProtectModeLaysAFilterOverTheScreen() throws Exception {
        BookReadingActivityNew a = open("1001");
        // The overlay permission is granted before the permission screen's answer is simulated, so
        // the reader can add its window.
        ShadowSettings.setCanDrawOverlays(true);
        android.view.WindowManager wm = (android.view.WindowManager) RuntimeEnvironment.getApplication().getSystemService(Activity.WINDOW_SERVICE);
        // Windows are counted on the application's window manager, because the filter is added
        // there, not to the activity's views.
        int before = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews().size();
        // the answer of the overlay permission screen
        a.onActivityResult(111, Activity.RESULT_OK, null);
        settle();
        assertEquals(before + 1, ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews().size());
    }
}
