/*
 * Drives the book reader through its buy flows under Robolectric, against a stub HTTP server
 * seeded from the shipped data plus a reader discount. A test signs in reader u1002 with a set
 * balance, opens a book, clicks the reader's views and the buy pages it starts, then runs the main
 * looper. It then checks which chapters the server says the reader owns, the balance on the server
 * and on the device, and where the reader stands. The server, its per-reader balance arrays and
 * owned sets, and the list of open readers are static and shared by all tests. The order is:
 * startServer once, then reset before each test, the test itself, and closeReaders after it.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.R;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.DbTestSupport;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.model.RechargeRecord;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;
import server.StubServer;
import services.BookService;
import services.PayService;

/**
 * Buying from the reader: book 1004 (chapters 1-2 free, 3-4 cost 10, 5-6 cost 15), book 1005 (chapter 1
 * free, 2-3 cost 20), free book 1002,
 * book 1007 sold whole for 30 (chapter 1 free), book 1008 (chapter 1 free over several pages, 2-3 cost 12).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderBuyTest {

    /**
     * Tests change its balance arrays and owned sets in place, so every test must start by putting
     * them back, which signIn does.
     */
    private static StubServer server;

    /** The shipped data, with a reader discount running on the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The data is copied to a temporary directory so that config.json can be rewritten there
        // without touching the shipped files.
        Path data = Files.createTempDirectory("reader-buy");
        for (File f : new File("stubs/server/data").listFiles()) {
            // Only plain files are copied; the files directory is linked on the next line instead.
            if (f.isFile()) {
                Files.copy(f.toPath(), data.resolve(f.getName()));
            }
        }
        Files.createSymbolicLink(data.resolve("files"), new File("stubs/server/data/files").getAbsoluteFile().toPath());
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(data.resolve("config.json")), "UTF-8")).getAsJsonObject();
        JsonObject discount = new JsonObject();
        discount.addProperty("rate", 80);
        // The discount ends a day (86400000 ms) after the class starts, so it is still running in
        // every test.
        discount.addProperty("endTime", System.currentTimeMillis() + 86400000L);
        JsonObject reader = new JsonObject();
        reader.add("discount", discount);
        config.add("reader", reader);
        Files.write(data.resolve("config.json"), config.toString().getBytes("UTF-8"));
        server = new StubServer(data.toFile());
        server.start(0);
        // This is set only after start, so the property holds the address the started server
        // reports.
        System.setProperty("server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property stops the server address from leaking into other test classes run
        // in the same JVM.
        System.clearProperty("server.url");
    }

    /** Reader u1002 with the given balance on the server, owning nothing of 1004. */
    private static void signIn(int gold, int coupon, long globalFreeEnd) throws Exception {
        // Index 0 is gold and index 1 is coupon; the tests add the two together as the server
        // balance. Every write in this class holds the array's lock.
        int[] balance = server.balance("u1002");
        synchronized (balance) {
            balance[0] = gold;
            balance[1] = coupon;
        }
        server.owned("u1002", "1004").clear();
        server.owned("u1002", "1007").clear();
        server.owned("u1002", "1005").clear();
        // The reader keeps its buy history in static state, which would otherwise carry from one
        // test into the next.
        BookReadingActivityNew.clearBuyHistory();
        User u = new User();
        u.setUserID("u1002");
        u.setLgaxy("654321");
        // globalFreeEndTime is set through the JSON tree and read back, so the saved user gets the
        // value under that JSON name. A value of 0 means no free period; later times make every
        // book free.
        JsonObject json = new Gson().toJsonTree(u).getAsJsonObject();
        json.addProperty("globalFreeEndTime", globalFreeEnd);
        AccountUtils.saveUser(new Gson().fromJson(json, User.class));
        // This pulls the server balance into the saved user, so balance() and the server agree
        // before the test starts.
        new PayService().refreshBalance();
    }

    /**
     * Readers opened during the current test, kept so they can be torn down after it.
     */
    private static final List<ActivityController<BookReadingActivityNew>> opened = new ArrayList<>();

    /** A reader left open would go on answering the next test's events; the app has one at a time. */
    @After
    public void closeReaders() {
        for (ActivityController<BookReadingActivityNew> c : opened) {
            // pause, stop, destroy is the order the lifecycle needs to shut an activity down
            // fully.
            c.pause().stop().destroy();
        }
        opened.clear();
    }

    @Before
    public void reset() throws Exception {
        // The database is wiped before signIn, so the user that signIn saves survives the reset.
        DbTestSupport.reset();
        ShadowToast.reset();
        signIn(120, 20, 0L);
    }

    /**
     * Sixty rounds of 50 ms looper time and 20 ms real sleep, about 3 s of looper time in all. The
     * real sleep gives work on other threads time to post its results to the main looper.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * getDeclaredField looks only at class c itself, so a field declared on a superclass needs
     * that class passed, as with R2bActivity.
     */
    private static Object field(Class<?> c, Object a, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    private static View view(BookReadingActivityNew a, String name) throws Exception {
        return (View) field(BookReadingActivityNew.class, a, name);
    }

    private static int chapter(BookReadingActivityNew a) throws Exception {
        // The index counts from 0, so chapter 3 reads as 2.
        return ((SimpleReaderView) view(a, "readerView")).getCurrentReaderRecord().getChapterIndex();
    }

    private static BookReadingActivityNew open(String bookId) throws Exception {
        Book book = new BookService().loadBooksByIds(bookId).get(0);
        // setup() takes the activity through create, start and resume before the loads it starts
        // are settled.
        ActivityController<BookReadingActivityNew> c = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createOpenBookIntent(RuntimeEnvironment.getApplication(), book)).setup();
        opened.add(c);
        settle();
        return c.get();
    }

    /** The bottom buy button, then "后10章" on the batch-buy panel. */
    private static void buyNextTen(BookReadingActivityNew a) throws Exception {
        view(a, "buyButton").performClick();
        settle();
        View next10 = a.findViewById(R.id.batch_buy_panel_next_10);
        assertTrue(next10.isShown());
        next10.performClick();
        settle();
    }

    /**
     * Reads 1004 on to its first paid chapter (3), whose buy page opens, and buys it there with the
     * box "自动购买下一章" ticked or not.
     */
    private static BookReadingActivityNew buyChapterThreeOnTheBuyPage(boolean autoBuy) throws Exception {
        BookReadingActivityNew a = open("1004");
        // At most three next taps, stopping as soon as a buy page is started. From chapter 1, two
        // taps reach chapter 3, the first paid one. peek leaves the start in the queue for
        // buyOnTheBuyPage.
        for (int i = 0; i < 3 && shadowOf(a).peekNextStartedActivityForResult() == null; i++) {
            view(a, "chapterNextView").performClick();
            settle();
        }
        buyOnTheBuyPage(a, autoBuy);
        return a;
    }

    /** Buys the chapter on the buy page the reader has opened, the box ticked or not, and goes back to the reader. */
    private static void buyOnTheBuyPage(BookReadingActivityNew a, boolean autoBuy) throws Exception {
        // Robolectric records a start for result in both the for-result queue and the plain
        // started queue. Taking it from both here leaves the plain queue empty, so a later
        // assertNull sees only new starts.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(12, started.requestCode);
        assertEquals(SignleBuyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SignleBuyActivity buy = Robolectric.buildActivity(SignleBuyActivity.class, started.intent).setup().get();
        settle();
        CompoundButton box = (CompoundButton) shown(buy.getWindow().getDecorView(), "自动购买下一章");
        // A click toggles the box, so it is clicked only when its state differs from the one
        // wanted.
        if (box.isChecked() != autoBuy) {
            box.performClick();
        }
        shown(buy.getWindow().getDecorView(), "购买本章").performClick();
        settle();
        assertTrue(buy.isFinishing());
        // Robolectric does not hand a result from one activity to another, so the buy page's
        // result is given to the reader by hand.
        shadowOf(a).receiveResult(started.intent, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        settle();
    }

    @Test
    public void aChapterBoughtOnTheBuyPageOpensInTheReader() throws Exception {
        BookReadingActivityNew a = buyChapterThreeOnTheBuyPage(true);
        assertEquals(Collections.singleton("3"), server.owned("u1002", "1004"));
        // Index 2 is chapter 3, the chapter just bought.
        assertEquals(2, chapter(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static int balance() {
        User user = AccountUtils.getUser();
        // The gold amount is cast to int and added to the coupons, the same sum the tests take on
        // the server.
        return (int) user.getAndroidGoldNum() + user.getCoupon();
    }

    @Test
    public void withAutoBuyTheNextPaidChapterIsBoughtWithTheBalanceAndOpens() throws Exception {
        BookReadingActivityNew a = buyChapterThreeOnTheBuyPage(true);
        int before = balance();
        view(a, "chapterNextView").performClick();
        settle();
        assertEquals(3, chapter(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(new HashSet<>(Arrays.asList("3", "4")), server.owned("u1002", "1004"));
        // Chapter 4 costs 10, taken both on the device and on the server.
        assertEquals(before - 10, balance());
        assertEquals(before - 10, server.balance("u1002")[0] + server.balance("u1002")[1]);
    }

    @Test
    public void withAutoBuyOffOrTooLittleBalanceTheNextPaidChapterOpensTheBuyPage() throws Exception {
        BookReadingActivityNew a = buyChapterThreeOnTheBuyPage(false);
        view(a, "chapterNextView").performClick();
        settle();
        // With the box unticked, the next tap opened chapter 4's buy page and bought nothing.
        assertEquals(Collections.singleton("3"), server.owned("u1002", "1004"));
        // The balance is set while chapter 4's buy page is already open, so the purchase there is
        // charged against 24.
        int[] balance = server.balance("u1002");
        synchronized (balance) {
            balance[0] = 24;
            balance[1] = 0;
        }
        // chapter 4 bought on its page with the box ticked leaves 14, chapter 5 costs 15
        buyOnTheBuyPage(a, true);
        assertEquals(3, chapter(a));
        assertEquals(14, balance());
        view(a, "chapterNextView").performClick();
        settle();
        // 14 does not cover chapter 5's price of 15, so a buy page opens even though auto-buy is
        // ticked.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SignleBuyActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList("3", "4")), server.owned("u1002", "1004"));
        // The page is cancelled so no start is left pending when the reader closes.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    /** Where the shown page starts, after a tap on the page's right side. */
    private static String tapForward(BookReadingActivityNew a) throws Exception {
        SimpleReaderView page = (SimpleReaderView) view(a, "readerView");
        long t = android.os.SystemClock.uptimeMillis();
        // On this 360dp xxhdpi screen, 1000 px lies on the right side. A down and an up 50 ms
        // apart at the same spot make a tap.
        page.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 900, 0));
        page.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1000, 900, 0));
        settle();
        ReadRecord r = page.getCurrentReaderRecord();
        // The result reads chapter/showable/offset. Two equal results in a row mean the tap did
        // not move the page.
        return r.getChapterIndex() + "/" + r.getStartShowableIndex() + "/" + r.getStartIndexOfShowable();
    }

    /** The buy page the reader has started is for this chapter; it is left without buying. */
    private static void assertBuyPageFor(BookReadingActivityNew a, String chapterId) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The buy page gets its chapter as a serializable extra; it is cancelled so the queue is
        // left empty.
        assertEquals(chapterId, ((Chapter) started.intent.getSerializableExtra("chapter")).getId());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void tapsReadAFreeChapterToItsEndAndTheTapPastItOpensTheBuyPage() throws Exception {
        BookReadingActivityNew a = open("1008");
        // after always contains slashes, so it never equals the empty start value, and the loop
        // runs at least once. The loop stops when a tap no longer moves the page, or after 30
        // pages.
        String before = "";
        String after = tapForward(a);
        int pages = 1;
        while (!after.equals(before) && pages < 30) {
            assertNull("no buy page while the free chapter reads on (page " + pages + ")",
                    shadowOf(a).peekNextStartedActivityForResult());
            before = after;
            after = tapForward(a);
            pages++;
        }
        // More than two pages shows the free chapter spans several pages and was read to its end
        // before any buy page opened.
        assertTrue(pages > 2);
        assertEquals(0, chapter(a));
        assertBuyPageFor(a, "2");

        a = open("1004");
        view(a, "chapterNextView").performClick();
        settle();
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        // Chapter 2 of 1004 is free and stays at 1/0/0 after the tap, so the tap past its end
        // opens the buy page for chapter 3 and leaves the page where it is.
        assertEquals("1/0/0", tapForward(a));
        assertBuyPageFor(a, "3");
    }

    /** The shown view with this text. */
    private static View shown(View v, String text) {
        // A depth-first search that returns the first shown TextView whose text equals this
        // string. contentEquals compares any CharSequence, including styled text. Null comes back
        // if no view matches.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void batchBuyFromTheReaderOpensTheBoughtChapters() throws Exception {
        BookReadingActivityNew a = open("1005");
        buyNextTen(a);
        // Book 1005 has only chapters 2 and 3 after chapter 1, so "next 10" buys those two for 20
        // each: 140 - 40 = 100.
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), server.owned("u1002", "1005"));
        assertEquals(100, server.balance("u1002")[0] + server.balance("u1002")[1]);
        assertEquals("购买成功!", ShadowToast.getTextOfLatestToast());
        view(a, "chapterNextView").performClick();
        settle();
        assertEquals(1, chapter(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aBuyTheServerBalanceDoesNotCoverIsRefused() throws Exception {
        signIn(120, 20, 0L);
        int[] balance = server.balance("u1002");
        synchronized (balance) {
            balance[0] = 5;
            // 5 covers no paid chapter of 1004, each costing at least 10, so the server refuses
            // the batch.
            balance[1] = 0;
        }
        BookReadingActivityNew a = open("1004");
        buyNextTen(a);
        assertTrue(server.owned("u1002", "1004").isEmpty());
        assertEquals(5, server.balance("u1002")[0]);
        // rechargeView is declared on R2bActivity, so that class is passed to field.
        assertTrue(((View) field(R2bActivity.class, a, "rechargeView")).isShown());
    }

    @Test
    public void aBookSoldWholeIsBoughtFromTheReaderAndItsChaptersOpen() throws Exception {
        // Reports made before this test are counted, so index reported is this test's own purchase
        // report.
        int reported = server.received("/purchase/record").size();
        BookReadingActivityNew a = open("1007");
        view(a, "buyButton").performClick();
        settle();
        View buyBook = a.findViewById(R.id.batch_buy_panel_book);
        assertTrue(buyBook.isShown() && buyBook.isEnabled());
        assertFalse(a.findViewById(R.id.batch_buy_panel_next_10).isShown());
        assertTrue(((TextView) a.findViewById(R.id.batch_buy_panel_tip)).getText().toString().contains("需30金币"));
        buyBook.performClick();
        settle();
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), server.owned("u1002", "1007"));
        // 140 - 30 = 110 after the whole book is bought.
        assertEquals(110, server.balance("u1002")[0] + server.balance("u1002")[1]);
        assertEquals(30, server.received("/purchase/record").get(reported).get("gold").getAsInt());
        view(a, "chapterNextView").performClick();
        settle();
        view(a, "chapterNextView").performClick();
        settle();
        // Two next taps from chapter 1 reach chapter 3, index 2, with no buy page.
        assertEquals(2, chapter(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aBookSoldWholeThatIsBoughtAlreadyAsksNothingAndOpens() throws Exception {
        // The reader already owns all three chapters, so the buy button shows no panel and the
        // balance stays at 140.
        server.owned("u1002", "1007").addAll(Arrays.asList("1", "2", "3"));
        BookReadingActivityNew a = open("1007");
        view(a, "buyButton").performClick();
        settle();
        assertFalse(a.findViewById(R.id.batch_buy_panel_root).isShown());
        assertEquals(140, server.balance("u1002")[0] + server.balance("u1002")[1]);
        view(a, "chapterNextView").performClick();
        settle();
        assertEquals(1, chapter(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aRechargeResumesTheRefusedBatchBuy() throws Exception {
        ComponentName uppay = new ComponentName("com.unionpay.uppay", "com.unionpay.uppay.Main");
        // The UnionPay activity is registered in the package manager with a launcher filter, so a
        // lookup for it finds it as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(uppay);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(uppay, launcher);
        int[] balance = server.balance("u1002");
        synchronized (balance) {
            balance[0] = 5;
            balance[1] = 0;
        }
        BookReadingActivityNew a = open("1004");
        buyNextTen(a);
        assertTrue(server.owned("u1002", "1004").isEmpty());
        a.findViewById(R.id.recharge_box_unionpay).performClick();
        // The union pay box is picked first, then the product tagged p6.
        a.findViewById(R.id.recharge_box_products).findViewWithTag("p6").performClick();
        settle();
        ShadowActivity.IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
        String orderId = null;
        // The loop keeps the order id of the last record the DAO lists for the reader.
        for (RechargeRecord r : RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(RechargeRecordDao.class)
                .getRechargeRecordListByUserId("u1002")) {
            orderId = r.getOrderId();
        }
        // The stub server marks the order paid, so the balance is topped up before the reader
        // hears the result.
        assertTrue(server.payOrder(orderId));
        shadowOf(a).receiveResult(pay.intent, Activity.RESULT_OK,
                new Intent().putExtra("pay_result", "success").putExtra("result_data", "{}"));
        settle();
        // The refused "next 10" from chapter 1 runs again after the recharge and buys chapters 3
        // to 6, the paid chapters left in the book.
        assertEquals(new HashSet<>(Arrays.asList("3", "4", "5", "6")), server.owned("u1002", "1004"));
        // 555 is the gold left after the recharge is added to 5 and chapters 3 to 6 are paid for.
        assertEquals(555, server.balance("u1002")[0]);
        assertFalse(((View) field(R2bActivity.class, a, "rechargeView")).isShown());
    }

    @Test
    public void theBuyIconIsShownForAPaidBookAndHiddenWhileAllIsFree() throws Exception {
        assertEquals(View.VISIBLE, view(open("1004"), "buyButton").getVisibility());
        // A free period ending an hour from now makes everything free, and a new reader hides the
        // buy icon.
        signIn(120, 20, System.currentTimeMillis() + 3600000L);
        assertEquals(View.GONE, view(open("1004"), "buyButton").getVisibility());
    }

    @Test
    public void theFreeNoticeShowsOnTheFirstOpen() throws Exception {
        signIn(120, 20, System.currentTimeMillis() + 3600000L);
        open("1004");
        // The notice is a toast with a custom view, found by its text view's id.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_book_reading_tv);
        assertTrue(text.getText().toString().startsWith("全场免费"));
    }

    @Test
    public void theDiscountEntranceOpensRechargeAndClosesForTheDay() throws Exception {
        BookReadingActivityNew a = open("1004");
        View entrance = view(a, "audioEntrance");
        assertEquals(View.VISIBLE, entrance.getVisibility());
        entrance.performClick();
        // A click starts R1Activity for recharge.
        assertEquals(R1Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        view(a, "closeButton").performClick();
        assertEquals(View.GONE, entrance.getVisibility());
        assertTrue(AccountUtils.shouldHideDiscount());
        // The hide flag is saved in AccountUtils, so a reader opened afterwards starts with the
        // entrance hidden.
        assertEquals(View.GONE, view(open("1004"), "audioEntrance").getVisibility());
    }
}
