/*
 * Drives the single-chapter buy page and the recharge screens against a local stub server,
 * checking what the page shows and what the server ends up holding. One stub server is started for
 * the whole class, and its URL is published through the server.url system property before any test
 * runs. Before each test, the database is reset, the server-side balance and owned set for u1002
 * are restored, the user is saved, and the balance, book and chapter list are loaded in that
 * order. Each test then opens a screen, taps views found by their text or tag, and waits. It
 * asserts on the activity result, the toasts, the recharge records and the server's balance and
 * owned chapters.
 */
package com.pelverix.activity;

import static com.pelverix.activity.StartTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.db.DbTestSupport;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.RechargeRecord;
import com.pelverix.model.User;
import com.pelverix.task.ResetVideoTask;
import com.pelverix.task.conf.ConfigTask;
import com.pelverix.task.online.LoadBuyedMapTask;
import com.pelverix.task.online.OnlineBookOpenTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.wxapi.WXPayEntryActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import enums.LoadType;
import services.BookService;
import services.PayService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;
import server.StubServer;

/** The buy page for the paid chapter 3 of book 1004 (chapters 1-2 free, 3-4 cost 10, 5-6 cost 15), and recharging. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

    /**
     * Shared by every test in the class, so request counts on it build up across tests; tests
     * compare against a count taken at their start.
     */
    private static StubServer server;

    /**
     * Book 1004 as the book service returns it. It is reloaded before each test so the buy page
     * gets current data.
     */
    private Book book;

    /**
     * The chapters of book 1004 in order. Index 2 is chapter "3", the first paid one, which open()
     * buys.
     */
    private List<Chapter> chapters;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/server/data"));
        // Port 0 lets the stub pick a free port, and url() then reports the one it chose.
        server.start(0);
        System.setProperty("server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("server.url");
    }

    /** Reader u1002 with 120 gold and 20 coupons on the server, owning nothing of the book yet. */
    @Before
    public void signIn() throws Exception {
        DbTestSupport.reset();
        int[] balance = server.balance("u1002");
        // The server reads and writes this array from its own thread, so both slots are set while
        // holding its lock.
        synchronized (balance) {
            // Slot 0 holds gold and slot 1 holds coupons: the buy test expects {120, 10} after
            // coupons pay for a 10-gold chapter.
            balance[0] = 120;
            balance[1] = 20;
        }
        // Clears the server's record of chapters u1002 owns in book 1004, so earlier purchases in
        // this class do not carry over.
        owned().clear();
        BookReadingActivityNew.clearBuyHistory();
        User user = new User();
        user.setUserID("u1002");
        user.setLgaxy("654321");
        user.setPlatform("phone");
        AccountUtils.saveUser(user);
        // The page shows the locally stored balance, so it is fetched after the user is saved and
        // before the book and chapters load.
        new PayService().refreshBalance();
        book = new BookService().loadBooksByIds("1004").get(0);
        chapters = new PayService().loadChapters("1004");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Set<String> owned() {
        return server.owned("u1002", "1004");
    }

    private SignleBuyActivity open() throws Exception {
        // The intent names chapters.get(2), so the page offers chapter "3". setup() runs the
        // activity through create, start and resume.
        SignleBuyActivity buy = Robolectric.buildActivity(SignleBuyActivity.class,
                SignleBuyActivity.createIntent(app(), book, chapters.get(2))).setup().get();
        // The chapter marks depend on the bought map, so tests wait until it has loaded and the
        // list view exists.
        await(() -> buy.getBuyedMap() != null && find(buy.getWindow().getDecorView(), v -> v instanceof ListView) != null);
        return buy;
    }

    /** The first view in the tree that matches. */
    private static View find(View view, Predicate<View> match) {
        // Searches depth-first, checking a view before its children, so the outermost match is
        // returned first.
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(Activity screen, String text) {
        // Matches only shown TextViews whose whole text equals the given text. If none matches,
        // find returns null and the click on it fails the test.
        find(screen.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())).performClick();
    }

    /** The mark beside each chapter in the list. */
    private static List<String> marks(SignleBuyActivity buy) {
        ListView list = (ListView) find(buy.getWindow().getDecorView(), v -> v instanceof ListView);
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds every row through the adapter, not only the rows on screen, and reads the
            // row's second child as its mark.
            marks.add(((TextView) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(1)).getText().toString());
        }
        return marks;
    }

    private static void boughtAt(Activity buy, int index) throws Exception {
        // The buy page finishes itself after a purchase, so its result can only be read once
        // finishing is set.
        await(buy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(index, shadowOf(buy).getResultIntent().getIntExtra("start_chapter_id_index", -1));
    }

    @Test
    public void chapterListMarksFreeBoughtAndPricedChapters() throws Exception {
        // Bought on another device: the reader fetches the bought list when it opens the book.
        owned().add("3");
        // Runs the same load the reader does when it opens a book; the buy page then reads the
        // bought list that this load fills in.
        new LoadBuyedMapTask(app(), "1004", LoadType.load_by_auto).execute();
        await(() -> !OnlineBookOpenTask.getBuyedList("1004").isEmpty());
        SignleBuyActivity buy = open();
        // Chapters 1-2 are free, chapter 3 is bought, chapter 4 costs 10 gold and chapters 5-6
        // cost 15 gold each.
        assertEquals(List.of("免费", "免费", "已购", "10金币", "15金币", "15金币"), marks(buy));
        // Because chapter 3 is owned, the page offers a "read this chapter" button instead of a
        // buy button.
        assertTrue(find(buy.getWindow().getDecorView(), v -> v instanceof TextView && "阅读本章".contentEquals(((TextView) v).getText())) != null);
    }

    @Test
    public void buyingAChapterSpendsCouponsFirstAndReturnsTheChapter() throws Exception {
        SignleBuyActivity buy = open();
        tap(buy, "购买本章");
        boughtAt(buy, 2);
        assertEquals("购买成功!", ShadowToast.getTextOfLatestToast());
        // Chapter 3 costs 10 and coupons are spent first, so the balance goes from {120, 20} to
        // {120, 10}.
        assertEquals(Set.of("3"), owned());
        assertArrayEquals(new int[]{120, 10}, server.balance("u1002"));
    }

    @Test
    public void tooLittleBalanceIsRefusedByTheServerAndShowsTheRechargePanel() throws Exception {
        SignleBuyActivity buy = open();
        // Spent elsewhere: the page still shows the old balance, the server refuses.
        int asked = server.received("/buy/chapter").size();
        // Zero gold and 5 coupons cannot cover 10, yet the page still shows the 120 it loaded in
        // signIn.
        server.balance("u1002")[0] = 0;
        server.balance("u1002")[1] = 5;
        tap(buy, "购买本章");
        await(() -> buy.findViewById(R.id.recharge_panel_root).isShown()
                && ((ViewGroup) buy.findViewById(R.id.recharge_box_products)).getChildCount() == 3);
        // The tip starts "this chapter needs 10 gold".
        assertTrue(((TextView) buy.findViewById(R.id.recharge_panel_tip)).getText().toString().startsWith("本章需10金币"));
        assertFalse(buy.isFinishing());
        assertEquals(asked + 1, server.received("/buy/chapter").size());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void batchBuyTakesTheRestOfTheBook() throws Exception {
        SignleBuyActivity buy = open();
        // Asks for the next 10 chapters, but only chapters 3-6 remain, so those four are bought.
        tap(buy, "后10章");
        boughtAt(buy, 2);
        assertEquals(Set.of("3", "4", "5", "6"), owned());
        // The four chapters cost 10+10+15+15 = 50. The 20 coupons go first and 30 gold covers the
        // rest, so {120, 20} becomes {90, 0}.
        assertArrayEquals(new int[]{90, 0}, server.balance("u1002"));
    }

    @Test
    public void rewardVideoUnlocksChaptersWithoutGold() throws Exception {
        // As the reader does on opening a book, and the app at its start (whose queue earlier tests may hold up).
        new ResetVideoTask(app()).execute();
        new ConfigTask().execute();
        // The unlock button depends on both the unlock config and the ad placements, so the page
        // is opened only after both are stored.
        await(() -> AccountUtils.getChapterUnlockConfig() != null && AccountUtils.getAdPlacements() != null);
        SignleBuyActivity buy = open();
        // The button reads "watch a video to unlock for free (3 left)".
        tap(buy, "看视频免费解锁（剩3次）");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Moves the main looper 16 seconds ahead so the video shown in the dialog can run to its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        boughtAt(buy, 2);
        assertEquals("恭喜您解锁了2章小说，继续阅读吧！", ShadowToast.getTextOfLatestToast());
        // One video unlocks two chapters, 3 and 4, and the balance stays at {120, 20}.
        assertEquals(Set.of("3", "4"), owned());
        assertArrayEquals(new int[]{120, 20}, server.balance("u1002"));
    }

    private static List<RechargeRecord> records() throws Exception {
        // The DAO comes from the RoboGuice injector, as the app gets it, and holds the recharge
        // records stored locally for u1002.
        return RoboGuice.getInjector(app()).getInstance(RechargeRecordDao.class).getRechargeRecordListByUserId("u1002");
    }

    private static void install(String pkg) {
        // A launcher activity registered for the package makes the package manager report that app
        // as installed.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Alipay answers cancelled; WeChat's answer (cancelled) comes to its entry screen; UnionPay's app is missing. */
    @Test
    public void cancelledPaymentsPayNothing() throws Exception {
        install("com.tencent.mm");
        int orders = server.received("/recharge/order").size();
        // The recharge screen opened on its own, not through a buy page; its methods are chosen by
        // tapping the method boxes.
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class, R1Activity.createIntent(app(), "test")).setup().get();
        await(() -> ((ViewGroup) recharge.findViewById(R.id.recharge_box_products)).getChildCount() == 3);
        // With no method picked, the p6 product goes through the default method, whose answer is
        // cancelled.
        recharge.findViewById(R.id.recharge_box_products).findViewWithTag("p6").performClick();
        await(() -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()));
        recharge.findViewById(R.id.recharge_box_wechat).performClick();
        recharge.findViewById(R.id.recharge_box_products).findViewWithTag("p30").performClick();
        // A one-slot array lets the lambda hand back the intent it caught.
        Intent[] answer = new Intent[1];
        await(() -> (answer[0] = shadowOf(app()).getNextStartedActivity()) != null);
        // Clearing the toasts means the next check only sees the toast from WeChat's entry screen.
        ShadowToast.reset();
        Robolectric.buildActivity(WXPayEntryActivity.class, answer[0]).setup();
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        recharge.findViewById(R.id.recharge_box_unionpay).performClick();
        recharge.findViewById(R.id.recharge_box_products).findViewWithTag("p98").performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // UnionPay's app is not installed in this test, so a dialog points to the UnionPay payment
        // plugin.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("银联支付控件"));
        // Each of the three attempts still created an order on the server.
        assertEquals(orders + 3, server.received("/recharge/order").size());
        assertEquals(3, records().size());
        for (RechargeRecord r : records()) {
            // Every record keeps notice status 0, since no payment went through.
            assertEquals(0, r.getNoticeStatus());
        }
        assertArrayEquals(new int[]{120, 20}, server.balance("u1002"));
        assertFalse(recharge.isFinishing());
    }

    @Test
    public void paidRechargeIsRecordedAndReported() throws Exception {
        // Installing UnionPay's package makes the page start its payment activity instead of
        // showing the missing-plugin dialog.
        install("com.unionpay.uppay");
        int reported = server.received("/purchase/record").size();
        SignleBuyActivity buy = open();
        tap(buy, "充值");
        await(() -> ((ViewGroup) buy.findViewById(R.id.recharge_box_products)).getChildCount() == 3);
        buy.findViewById(R.id.recharge_box_unionpay).performClick();
        buy.findViewById(R.id.recharge_box_products).findViewWithTag("p6").performClick();
        ShadowActivity.IntentForResult[] pay = new ShadowActivity.IntentForResult[1];
        await(() -> (pay[0] = shadowOf(buy).getNextStartedActivityForResult()) != null);
        // The newest local record holds the order id the server issued for this recharge.
        String orderId = records().get(0).getOrderId();
        // The UnionPay app reports the payment, and the payment platform's notice reaches the server.
        assertTrue(server.payOrder(orderId));
        Intent result = new Intent().putExtra("pay_result", "success").putExtra("result_data", "{}");
        // Hands the activity the result the UnionPay app would return, ending onActivityResult's
        // wait.
        shadowOf(buy).receiveResult(pay[0].intent, Activity.RESULT_OK, result);
        await(() -> server.received("/purchase/record").size() > reported);

        // Reads the first report sent after this test began; a report from an earlier test would
        // sit at a lower index.
        JsonObject purchase = server.received("/purchase/record").get(reported);
        // Product p6 adds 600 gold, so the server balance goes from 120 to 720.
        assertEquals(600, purchase.get("gold").getAsInt());
        assertEquals("1004", purchase.get("bookId").getAsString());
        assertEquals(1, records().get(0).getNoticeStatus());
        assertEquals(720, server.balance("u1002")[0]);
        // The panel closes and the locally stored user shows 720 only after the app refreshes the
        // balance, so both are awaited.
        await(() -> !buy.findViewById(R.id.recharge_panel_root).isShown() && AccountUtils.getUser().getAndroidGoldNum() == 720);
    }
}
