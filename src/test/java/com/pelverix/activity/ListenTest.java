/*
 * Tests the reader's listen mode on book 1001, which reads the shown page aloud sentence by
 * sentence through a speech synthesizer. The tests use a stub server and a fixed 360x640dp xxhdpi
 * screen. Each test opens the book, taps the middle of the page to bring up the menu and starts
 * listening. It then drives the main looper in steps until something becomes true or a time runs
 * out. The activity's private views, reader view and synthesizer are reached by reflection through
 * field(). The checks follow the spoken sentence, the chapter on screen and the listening panel as
 * the user pauses, turns chapters, changes voice or speed, sets the sleep timer or exits.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.base.SupperApplication;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.DbTestSupport;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SpeechSynthesizer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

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

import server.StubServer;

/**
 * The qualifiers fix the screen at 360x640dp and xxhdpi, that is 1080x1920 pixels, which the tap
 * coordinates in tapMiddle rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ListenTest {

    private static StubServer server;

    /**
     * Starts one stub server for the whole class on a free port and publishes its URL for the app.
     */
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
        // Each test starts from an empty database with user u1001 saved. The book's reading
        // position is not carried over, so the book opens at chapter 0.
        DbTestSupport.reset();
        User u = new User();
        u.setUserID("u1001");
        u.setLgaxy("123456");
        AccountUtils.saveUser(u);
        // the screen size is kept in statics; an earlier test class may have run on another screen
        SupperApplication.initScreenMetrics(RuntimeEnvironment.getApplication());
    }

    private static void settle() throws Exception {
        // Sixty rounds move the main looper 3 seconds ahead in 50ms steps. The 20ms sleep in each
        // round gives real time to work running on other threads.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Reads a private field of the activity by reflection. A wrong name throws
     * NoSuchFieldException and fails the test.
     */
    private static Object field(BookReadingActivityNew a, String name) throws Exception {
        Field f = BookReadingActivityNew.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    private static SimpleReaderView page(BookReadingActivityNew a) throws Exception {
        return (SimpleReaderView) field(a, "readerView");
    }

    private static SpeechSynthesizer speech(BookReadingActivityNew a) throws Exception {
        return (SpeechSynthesizer) field(a, "speechSynthesizer");
    }

    private static void click(BookReadingActivityNew a, String view) throws Exception {
        ((View) field(a, view)).performClick();
        settle();
    }

    private static void tapMiddle(BookReadingActivityNew a) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        // 540,900 lies near the middle of the 1080x1920 page. An up 50ms after the down is taken
        // as a short tap, not a swipe.
        page(a).onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 900, 0));
        page(a).onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 540, 900, 0));
        settle();
    }

    private static ActivityController<BookReadingActivityNew> open(String bookId) throws Exception {
        Book book = new Book();
        book.setBookID(bookId);
        book.setBookTitle("书" + bookId);
        // The "online" format makes the reader load the book's chapters from the stub server.
        book.setBookFormat("online");
        ActivityController<BookReadingActivityNew> c = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createOpenBookIntent(RuntimeEnvironment.getApplication(), book)).setup();
        settle();
        return c;
    }

    /** Opens the bottom menu and taps "listen" there. */
    private static BookReadingActivityNew listen(ActivityController<BookReadingActivityNew> c) throws Exception {
        // The first tap brings up the bottom menu, which holds the listen button.
        tapMiddle(c.get());
        click(c.get(), "bottomMenuYuyin");
        return c.get();
    }

    /** Lets the reader run (speech, page loads) until the condition holds, at most the given seconds. */
    private static boolean until(Callable<Boolean> condition, int seconds) throws Exception {
        // Each round moves the looper 250ms, so the limit in seconds allows seconds*4 rounds; 30
        // gives 120 rounds. It returns the final result rather than asserting, so until(() ->
        // false, n) serves as a plain wait of n seconds.
        for (int i = 0; i < seconds * 4 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
        }
        return condition.call();
    }

    private static int chapter(BookReadingActivityNew a) throws Exception {
        return page(a).getCurrentReaderRecord().getChapterIndex();
    }

    /** The sentence being spoken. */
    private static String spoken(BookReadingActivityNew a) throws Exception {
        SpeechSynthesizer s = speech(a);
        // Returns an empty string once speech has ended or has no current note, so comparisons
        // with a sentence stay false instead of throwing.
        return s == null || s.getCurrentNote() == null ? "" : s.getCurrentNote().getOriginalText();
    }

    /** The sentences of the page on screen. */
    private static java.util.List<String> shownSentences(BookReadingActivityNew a) throws Exception {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        // The speak notes of the displayed page are the units the synthesizer reads, in page
        // order.
        for (com.pelverix.model.Note n : page(a).getDisplayPageInfo().getSpeakNotes()) {
            texts.add(n.getOriginalText());
        }
        return texts;
    }

    private static View view(BookReadingActivityNew a, String name) throws Exception {
        return (View) field(a, name);
    }

    @Test
    public void listenSpeaksTheShownPageSentenceBySentence() throws Exception {
        final BookReadingActivityNew a = listen(open("1001"));
        assertTrue(speech(a).isSpeaking());
        final java.util.List<String> sentences = shownSentences(a);
        // At least two sentences are needed to see speech move from the first to the second.
        assertTrue(sentences.size() > 1);
        assertEquals(sentences.get(0), spoken(a));
        // The 30 seconds are looper time, enough for the first sentence to finish at the default
        // speed.
        assertTrue(until(() -> sentences.get(1).equals(spoken(a)), 30));
        assertEquals(0, chapter(a));

        tapMiddle(a);
        // While speaking, a tap on the page opens the listening panel instead of the normal menu.
        assertEquals("a tap while speaking shows the listening panel", View.VISIBLE, view(a, "yuyinMenuRoot").getVisibility());
    }

    @Test
    public void theEndOfThePageTurnsItAndSpeechGoesOn() throws Exception {
        final BookReadingActivityNew a = listen(open("1001"));
        // When speech reaches the end of the last page of chapter 0, the reader turns into chapter
        // 1; 60 seconds allows for the pages in between.
        assertTrue(until(() -> chapter(a) == 1, 60));
        assertEquals(1, page(a).getDisplayPageInfo().getReadRecord().getChapterIndex());
        // After the turn, the sentence being spoken must belong to the page now shown.
        assertTrue(until(() -> shownSentences(a).contains(spoken(a)), 10));
        assertTrue(speech(a).isSpeaking());
    }

    @Test
    public void withTheScreenOffSpeechGoesOnAndTheScreenShowsWhereItIsOnReturn() throws Exception {
        ActivityController<BookReadingActivityNew> c = open("1001");
        final BookReadingActivityNew a = listen(c);
        // Pausing the activity stands for the screen going off, and speech must keep going and
        // keep turning pages.
        c.pause();
        assertTrue(until(() -> chapter(a) == 1, 60));
        assertTrue(speech(a).isSpeaking());
        c.resume();
        settle();
        // After resume the reader must redraw at the spoken position, not at the page left on
        // screen.
        assertNotNull("the page being spoken is on the screen", page(a).getDisplayPageInfo());
        assertEquals(1, page(a).getDisplayPageInfo().getReadRecord().getChapterIndex());
        assertTrue(shownSentences(a).contains(spoken(a)));
    }

    @Test
    public void playPauseStopsAndResumesTheSpeech() throws Exception {
        final BookReadingActivityNew a = listen(open("1001"));
        // Opens the listening panel, which holds the play/pause button.
        tapMiddle(a);
        String sentence = spoken(a);
        click(a, "playPauseButton");
        assertTrue(speech(a).isPaused());
        // While paused, the button shows the play icon; after resuming it shows the pause icon.
        assertEquals(com.pelverix.R.drawable.yunyin_play,
                shadowOf(((ImageView) view(a, "playPauseButton")).getDrawable()).getCreatedFromResId());
        // Lets 20 seconds of looper time pass to show that a paused synthesizer does not move on.
        until(() -> false, 20);
        assertEquals(sentence, spoken(a));
        assertEquals(0, chapter(a));

        click(a, "playPauseButton");
        assertTrue(speech(a).isSpeaking());
        assertEquals(com.pelverix.R.drawable.yunyin_pause,
                shadowOf(((ImageView) view(a, "playPauseButton")).getDrawable()).getCreatedFromResId());
        // Once resumed, speech moves past the sentence it stopped on.
        assertTrue(until(() -> !sentence.equals(spoken(a)), 20));
    }

    @Test
    public void thePanelsChapterButtonsMoveTheSpeechToThatChapter() throws Exception {
        final BookReadingActivityNew a = listen(open("1001"));
        tapMiddle(a);
        click(a, "pageNextButton");
        // The next-chapter button moves speech to the first sentence of chapter 1, and the page
        // shown follows it.
        assertTrue(until(() -> chapter(a) == 1 && shownSentences(a).get(0).equals(spoken(a)), 10));
        assertTrue(speech(a).isSpeaking());
        click(a, "pagePreButton");
        assertTrue(until(() -> chapter(a) == 0 && shownSentences(a).get(0).equals(spoken(a)), 10));
        assertTrue(speech(a).isSpeaking());
    }

    @Test
    public void pickingAnotherVoiceMarksItAndKeepsSpeaking() throws Exception {
        final BookReadingActivityNew a = listen(open("1001"));
        tapMiddle(a);
        TextView first = (TextView) view(a, "speaker1View");
        TextView second = (TextView) view(a, "speaker2View");
        TextView third = (TextView) view(a, "speakerTextView");
        // All three voice choices must be visible and labelled before one is picked.
        for (TextView v : new TextView[]{first, second, third}) {
            assertEquals(View.VISIBLE, v.getVisibility());
            assertTrue(v.getText().length() > 0);
        }
        // The first voice is selected by default.
        assertTrue(first.isSelected());

        click(a, "speaker2View");
        assertTrue(second.isSelected());
        assertFalse(first.isSelected());
        assertFalse(third.isSelected());
        assertTrue(speech(a).isSpeaking());

        // The first tap closes the panel and the second opens it again, so the check sees the
        // panel as rebuilt on opening.
        tapMiddle(a);
        tapMiddle(a);
        assertEquals(View.VISIBLE, view(a, "yuyinMenuRoot").getVisibility());
        assertTrue("the voice picked stays marked when the panel opens again", second.isSelected());
    }

    @Test
    public void theSpeedBarSpeedsUpTheSpeech() throws Exception {
        final BookReadingActivityNew a = listen(open("1001"));
        tapMiddle(a);
        String sentence = spoken(a);
        SeekBar bar = (SeekBar) view(a, "yuyinDaySeekBar");
        // The activity handles the speed change in its tracking callbacks, so they are called
        // around setProgress as a drag would.
        a.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax());
        a.onStopTrackingTouch(bar);
        // The bar's maximum is stored as the speech speed.
        assertEquals(bar.getMax(), AccountUtils.getSpeechSpeed());
        // at the middle speed the first sentence takes about ten seconds
        assertTrue(until(() -> !sentence.equals(spoken(a)), 6));
    }

    @Test
    public void theSleepTimerCountsDownWhileSpeakingAndStopsTheSpeechAtTimeUp() throws Exception {
        final BookReadingActivityNew a = listen(open("1001"));
        tapMiddle(a);
        final TextView fifteen = (TextView) view(a, "timer15Button");
        fifteen.performClick();
        // After tapping the 15-minute timer its label counts down, so within 10 seconds it reads
        // 14:5x.
        assertTrue(until(() -> fifteen.getText().toString().matches("14:5\\d"), 10));

        // the reader counts the seconds spoken; skip to the last one
        ((AtomicLong) field(a, "autoTurnTime")).set(15 * 60);
        // With the count set to 900 seconds, the next tick reaches time up, speech stops and the
        // synthesizer is cleared.
        assertTrue(until(() -> speech(a) == null, 60));
        assertEquals(View.GONE, view(a, "yuyinMenuRoot").getVisibility());
        // The label goes back to "15 minutes" and the timer button is unchecked.
        assertEquals("15分钟", fifteen.getText().toString());
        assertFalse(((android.widget.RadioButton) fifteen).isChecked());
    }

    @Test
    public void exitStopsListeningAndClosesThePanel() throws Exception {
        final BookReadingActivityNew a = listen(open("1001"));
        tapMiddle(a);
        click(a, "yuyinExitView");
        // Exiting clears the synthesizer field.
        assertNull(speech(a));
        assertEquals(View.GONE, view(a, "yuyinMenuRoot").getVisibility());
        until(() -> false, 20);
        // Pages turn only while speech is running, so after 20 seconds the reader is still on
        // chapter 0.
        assertEquals("no page turns without speech", 0, chapter(a));
    }
}
