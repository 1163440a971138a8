/*
 * Tests the ads in the reader against a stub server. These are the bottom banner from either ad
 * source and the VIP offer shown when it is closed, page ads between pages with the chapter-end
 * and middle cards, the menu's promotion image, and the ad statistics each of these sends. Before
 * each test, the user is saved with the app's permissions granted, and the server config is loaded
 * so ad placements exist. A test then replaces the placements with its own entries, built by ad()
 * and adConfig(), and may set page-ad counts through uploadConfig. Where the page ads are needed
 * it calls launcherPreparesTheReaderAds, and it opens a book and turns pages forward. After each
 * test, the stored configs are cleared and MainActivity's static ad handles are set to null, so no
 * prepared ad leaks into later tests.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.PageInfo;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.DbTestSupport;
import com.pelverix.db.StatRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.model.UploadConfig;
import com.pelverix.model.VipInfo;
import com.pelverix.util.AccountUtils;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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

import ads.AdPlan;
import common.GsonUtil;
import server.StubServer;
import tracking.StatRecord;

/**
 * 阅读页的广告：底部横幅（各平台）与关闭后的开通VIP、页间广告、章节尾卡片、菜单里的推广图、VIP等不放广告
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderAdTest {

    /**
     * One stub server for the whole class; its stat records build up across tests.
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
        System.clearProperty("server.url");
    }

    @Before
    public void loggedInWithAdConfig() throws Exception {
        DbTestSupport.reset();
        // the provider from Picasso's manifest, which the system starts with the application
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.pelverix.com.squareup.picasso");
        User u = new User();
        u.setUserID("u1001");
        u.setLgaxy("123456");
        AccountUtils.saveUser(u);
        // Granted up front so the banner loads without asking; the permission test denies them
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GuideActivity.REQUIRED_PERMISSIONS);
        // as the application asks the server for its ad config when it starts (whose queue earlier tests may hold up)
        new com.pelverix.task.conf.ConfigTask().execute();
        // Waits for the config task to store the placements the server sends, and then settles any
        // work that follows it.
        await(() -> AccountUtils.getAdPlacements() != null);
        settle();
    }

    /** The handles and the stored config live as long as the process; the next test class starts without them. */
    @org.junit.After
    public void noReaderAdsLeftPrepared() throws Exception {
        // A fresh UploadConfig drops the a23 and a24 values that a test may have set.
        AccountUtils.saveUploadConfig(new UploadConfig());
        AccountUtils.saveAdPlacements(null);
        for (String name : new String[]{"pageAdHandle", "videoAdHandle", "cardAdHandle", "middleCardAdHandle"}) {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static void settle() throws Exception {
        // Moves the main looper 3 seconds in 50ms steps, sleeping 20ms of real time per step for
        // work on other threads.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Allows up to 200 rounds, 10 seconds of looper time, then asserts, so a condition still
        // false fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The ad section of the server's config, as the application takes it (ConfigTask). */
    private static void adConfig(String configs) {
        // Wraps the given entries in a plan marked open and shown, so only the placements a test
        // names exist.
        AdPlan plan = GsonUtil.getGson().fromJson("{isOpen:true,isShow:true,configs:[" + configs + "]}", AdPlan.class);
        AccountUtils.saveAdPlacements(plan.toAdvPosResult());
    }

    private static String ad(int position, int source, String adId) {
        // ad(1, 0, "8000000000000011") gives
        // {adPosition:1,adSource:0,appId:'1110000001',adId:'8000000000000011',weight:100,isOpen:true}.
        // Source 0 takes one app id and any other source takes the other.
        return "{adPosition:" + position + ",adSource:" + source + ",appId:'" + (source == 0 ? "1110000001" : "5000001")
                + "',adId:'" + adId + "',weight:100,isOpen:true}";
    }

    private static Object field(BookReadingActivityNew a, String name) throws Exception {
        Field f = BookReadingActivityNew.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    private static BookReadingActivityNew open(String bookId) throws Exception {
        Book book = new Book();
        book.setBookID(bookId);
        book.setBookTitle("书" + bookId);
        book.setBookFormat("online");
        ActivityController<BookReadingActivityNew> c = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createOpenBookIntent(RuntimeEnvironment.getApplication(), book)).setup();
        settle();
        return c.get();
    }

    /**
     * A depth-first search that returns the first view of the given class, or null if the tree has
     * none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An ad statistic (target "广告") with the action and position asked, kept or already sent. */
    private static boolean reported(String action, String position) {
        try {
            // Records still waiting in the local DAO are added to those the server got, so a
            // statistic counts whether or not it has been uploaded yet.
            java.util.List<com.google.gson.JsonObject> all = new java.util.ArrayList<>(server.statRecords().values());
            for (StatRecord r : StatRecordDao.getList()) {
                all.add(GsonUtil.getGson().toJsonTree(r).getAsJsonObject());
            }
            for (com.google.gson.JsonObject r : all) {
                // The target must be "ad", and the position is matched anywhere in the
                // actionParams text.
                if (r.has("target") && "广告".equals(r.get("target").getAsString()) && action.equals(r.get("action").getAsString())
                        && String.valueOf(r.get("actionParams")).contains(position)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Wrapped as an AssertionError so the method can be called inside a BooleanSupplier,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        return false;
    }

    private static ViewGroup banner(BookReadingActivityNew a) {
        try {
            return (ViewGroup) field(a, "gdtBannerGroup");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bottomBannerShowsTheGdtAdAndReportsItsClick() throws Exception {
        // A single entry at position 1 with source 0, so the banner can only be filled by that
        // source's native view.
        adConfig(ad(1, 0, "8000000000000011"));
        BookReadingActivityNew a = open("1001");

        await(() -> find(banner(a), NativeExpressADView.class) != null);
        assertEquals(View.VISIBLE, banner(a).getVisibility());
        NativeExpressADView ad = find(banner(a), NativeExpressADView.class);
        // The click goes to the native view's first child, and the test then waits for a click
        // statistic with "bottom" in its params.
        ad.getChildAt(0).performClick();
        await(() -> reported("click", "底部"));
    }

    @Test
    public void bottomBannerWaitsForTheUserToAllowThePermissions() throws Exception {
        adConfig(ad(1, 0, "8000000000000011"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(GuideActivity.REQUIRED_PERMISSIONS);
        BookReadingActivityNew a = open("1001");
        // Without the permissions, the reader asks for them when it opens, and it shows no toast
        // yet.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GuideActivity.REQUIRED_PERMISSIONS);
        int[] allowed = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        // Answering the request as the system would after the user allows it lets the banner load.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, allowed);
        await(() -> find(banner(a), NativeExpressADView.class) != null);
    }

    @Test
    public void bottomBannerShowsTheTtAd() throws Exception {
        adConfig(ad(1, 2, "945000011"));
        BookReadingActivityNew a = open("1001");

        await(() -> banner(a).findViewById(R.id.iv_title_tt_reading) != null);
        assertEquals(View.VISIBLE, banner(a).getVisibility());
        // This source draws its own layout, so there is no native express view in the banner.
        assertNull(find(banner(a), NativeExpressADView.class));
        banner(a).getChildAt(0).performClick();
        await(() -> reported("click", "底部"));
    }

    @Test
    public void closingTheBannerOffersVipWhichOpensTheVipPage() throws Exception {
        adConfig(ad(1, 0, "8000000000000011"));
        BookReadingActivityNew a = open("1001");

        ((View) field(a, "bannerCloseLayout")).performClick();
        settle();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        // Tapping the dialog's image dismisses it and starts the VIP page.
        offer.getWindow().findViewById(R.id.dialog_imageView).performClick();
        assertFalse(offer.isShowing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OpenVipActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The launcher has the reader's ad handles made and loading (MainActivity.prepare) before any book opens. */
    private static void launcherPreparesTheReaderAds() throws Exception {
        // prepare only needs an activity to start with, so a plain one stands in for the launcher.
        MainActivity.prepare(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        settle();
    }

    /** Reader pages with the ads as they are drawn, turning forward from the opened page. */
    private static SimpleReaderView turn(BookReadingActivityNew a) throws Exception {
        // Turns one page forward; after the settle the reader view holds the new current page.
        a.simulatePageTurn(true);
        settle();
        return (SimpleReaderView) field(a, "readerView");
    }

    private static void pageAdEvery(int pages) {
        // Stores pages - 1 under a23, so pageAdEvery(2) stores 1.
        uploadConfig("a23", pages - 1);
    }

    private static void uploadConfig(String name, int value) {
        // Goes through JSON to set one property by name, keeping every other value of the stored
        // config.
        com.google.gson.JsonObject cfg = GsonUtil.getGson().toJsonTree(AccountUtils.getUploadConfig()).getAsJsonObject();
        cfg.addProperty(name, value);
        AccountUtils.saveUploadConfig(GsonUtil.getGson().fromJson(cfg, UploadConfig.class));
    }

    @Test
    public void aPageAdComesBetweenThePagesAtTheConfiguredCadence() throws Exception {
        adConfig(ad(17, 0, "8000000000000017") + "," + ad(2, 0, "8000000000000002"));
        pageAdEvery(2);
        launcherPreparesTheReaderAds();
        // Book 1006 has enough pages for six forward turns.
        BookReadingActivityNew a = open("1006");

        int ads = 0;
        int texts = 0;
        for (int i = 0; i < 6; i++) {
            SimpleReaderView reader = turn(a);
            if (reader.getCurPageInfo().isAdvert()) {
                ads++;
                assertNotNull(find(reader, NativeExpressADView.class));
            } else {
                texts++;
            }
        }
        // Over six turns, at least one ad must appear and never more ads than text pages.
        assertTrue("ads " + ads + ", texts " + texts, ads >= 1 && texts >= ads);
        assertTrue(reported("view", "内容_插屏"));
    }

    @Test
    public void aVideoAdCountOfMinusOneLeavesThePageAdsComing() throws Exception {
        adConfig(ad(17, 0, "8000000000000017"));
        pageAdEvery(2);
        // Stores -1 under a24, and the page ads must still appear within six turns.
        uploadConfig("a24", -1);
        launcherPreparesTheReaderAds();
        BookReadingActivityNew a = open("1006");
        boolean ad = false;
        for (int i = 0; i < 6 && !ad; i++) {
            ad = turn(a).getCurPageInfo().isAdvert();
        }
        assertTrue(ad);
    }

    /** An ad statistic that the server got, with the action asked and these words in its params. */
    private static boolean onServer(String action, String... words) {
        // Only records the server got, and every word must appear in actionParams; pending local
        // records are ignored.
        for (com.google.gson.JsonObject r : server.statRecords().values()) {
            String params = String.valueOf(r.get("actionParams"));
            if (r.has("target") && "广告".equals(r.get("target").getAsString()) && action.equals(r.get("action").getAsString())
                    && java.util.Arrays.stream(words).allMatch(params::contains)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withNoGdtPageAdTheServersReadMiddleBannersComeBetweenThePages() throws Exception {
        // the config names no GDT page ad (only the chapter-end card): the page slot goes to the self-run ads
        adConfig(ad(2, 0, "8000000000000002"));
        pageAdEvery(2);
        launcherPreparesTheReaderAds();
        BookReadingActivityNew a = open("1006");

        SimpleReaderView reader = turn(a);
        // Turns up to five more pages until an ad page is current.
        for (int i = 0; i < 5 && !reader.getCurPageInfo().isAdvert(); i++) {
            reader = turn(a);
        }
        TextView name = reader.findViewById(R.id.layout_adv_for_self_tv);
        assertNotNull(name);
        // The self-run ad names one of the two server-side entries, and each links to a different
        // book.
        assertTrue(name.getText().toString(), name.getText().toString().matches("星港来信|园丁手记"));
        ((View) name.getParent()).performClick();
        Intent land = shadowOf(a).getNextStartedActivity();
        assertEquals(BookReadingActivityNew.class.getName(), land.getComponent().getClassName());
        // The book opened depends on which entry was shown: "星港来信" leads to 1002 and the other to
        // 1003.
        assertEquals("星港来信".contentEquals(name.getText()) ? "1002" : "1003", land.getSerializableExtra("book_id"));
        // what is waiting goes up in batches, or when the app goes to the background
        app.data.model.UploadManager.submitForStatRecord();
        // Both the view and the click of the self-run page ad must reach the server, carrying the
        // "operations config" marker.
        await(() -> onServer("view", "内容_插屏", "运营配置") && onServer("click", "内容_插屏", "运营配置"));
    }

    @Test
    public void theChapterEndCardShowsUnderTheLastLines() throws Exception {
        adConfig(ad(2, 0, "8000000000000002"));
        launcherPreparesTheReaderAds();
        BookReadingActivityNew a = open("1001");

        // One turn from the opening page of book 1001 reaches a page that holds the chapter-end
        // card.
        SimpleReaderView reader = turn(a);
        View card = reader.findViewById(R.id.adv_close_dyn_for_chapter);
        assertNotNull(card);
        assertNotNull(find(card, NativeExpressADView.class));
    }

    @Test
    public void theMiddleCardShowsWithinTheChapterText() throws Exception {
        adConfig(ad(4, 0, "8000000000000004"));
        launcherPreparesTheReaderAds();
        BookReadingActivityNew a = open("1006");

        View card = null;
        // The middle card sits somewhere inside the chapter text, so up to 12 pages are turned to
        // find it.
        for (int i = 0; i < 12 && card == null; i++) {
            card = turn(a).findViewById(R.id.adv_close_dyn_for_chapter_middle);
        }
        assertNotNull(card);
        assertNotNull(find(card, NativeExpressADView.class));
        // Showing the card sends a view statistic with "chapter content" in its params.
        assertTrue(reported("view", "章节内容"));
    }

    @Test
    public void theMenuAdOpensItsLandingPage() throws Exception {
        // No ad config is set, so the menu image comes from the placements the server sent during
        // setup.
        BookReadingActivityNew a = open("1001");

        View menuAd = (View) field(a, "advertBannerImage");
        assertEquals(View.VISIBLE, menuAd.getVisibility());
        menuAd.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BookReadingActivityNew.class.getName(), next.getComponent().getClassName());
        // The menu image's landing page opens the reader on book 1003, and a click with "reading
        // menu" is reported.
        assertEquals("1003", next.getSerializableExtra("book_id"));
        await(() -> reported("click", "阅读菜单"));
    }

    @Test
    public void noBannerNorPageAdsForVipOrPayingUsers() throws Exception {
        adConfig(ad(1, 0, "8000000000000011") + "," + ad(17, 0, "8000000000000017"));
        pageAdEvery(2);
        // A VIP end time one day ahead (86400000 ms) makes the user a current VIP.
        AccountUtils.saveVipInfo(GsonUtil.getGson().fromJson("{vipEndTime:" + (System.currentTimeMillis() + 86400000L) + "}", VipInfo.class));
        launcherPreparesTheReaderAds();
        assertNoAds(open("1006"));

        AccountUtils.saveVipInfo(null);
        User paying = AccountUtils.getUser();
        // With VIP cleared, a gold balance of 120 marks the user as paying, which must also keep
        // the ads away.
        paying.setAndroidGoldNum(120);
        AccountUtils.saveUser(paying);
        assertNoAds(open("1006"));
    }

    private static void assertNoAds(BookReadingActivityNew a) throws Exception {
        // Three forward turns, none of which may land on an ad page.
        for (int i = 0; i < 3; i++) {
            assertFalse(turn(a).getCurPageInfo().isAdvert());
        }
        assertFalse(banner(a).isShown());
        assertNull(find(banner(a), NativeExpressADView.class));
    }
}
