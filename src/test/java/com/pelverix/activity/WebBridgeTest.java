/*
 * Exercises the JavaScript bridge that WebViewActivity registers on its web view under
 * H5BridgeInterface.NAME. Its methods are called directly, as a page's script would call them, and
 * the replies are read from the javascript:host_sdk URLs the activity loads back. A StubServer
 * started once for the class serves the page. Before each test, the DAO statics are reset and a
 * fresh web screen is opened on it, with the started-activity queue cleared so only activities
 * that a test triggers are seen. The tests cover user info, camera access by origin, login and
 * third-party auth, recharge and VIP, opening books, download, sharing, screen control and
 * statistics.
 */
package com.pelverix.activity;

import static com.pelverix.activity.StartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.common.H5BridgeInterface;
import com.pelverix.db.BookDao;
import com.pelverix.db.DbTestSupport;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;

import java.io.File;

import app.data.model.UploadManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

import server.StubServer;

/** The page's script calls the object the web screen registers, and reads the answers it gets back. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    /**
     * One instance for the whole class, started in startServer and stopped in stopServer.
     */
    private static StubServer server;

    /**
     * Controller of the current web screen; open replaces it, so pageControlsTheScreen keeps its
     * own reference to the first screen.
     */
    private ActivityController<WebViewActivity> page;

    private WebViewActivity web;

    /**
     * The object the web view holds for the page's script; calling its methods here stands for the
     * script calling the host.
     */
    private H5BridgeInterface js;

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
    public void openPage() throws Exception {
        // Clears the DAO statics that outlive the per-test database, so download and statistics
        // work starts each test on an empty database.
        DbTestSupport.reset();
        open(server.url() + "/page");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void open(String url) {
        page = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createIntent(app(), "活动", url, false)).setup();
        web = page.get();
        // Reads back the interface object the activity registered, under the same name the page's
        // script uses.
        js = (H5BridgeInterface) shadowOf(web.getWebView()).getJavascriptInterface(H5BridgeInterface.NAME);
        // Drops the intents queued while opening, so started() only sees activities that a bridge
        // call triggers; this also applies when open is called in the middle of a test.
        shadowOf(app()).clearNextStartedActivities();
    }

    /** Waits until the page's host_sdk gets the call, e.g. successCallback('x'). */
    private void answered(String call) throws Exception {
        // The whole last-loaded URL must match, so a reply with a different argument, or a later
        // reply that overwrote it, keeps this waiting until the ten-second timeout.
        await(() -> ("javascript:host_sdk." + call).equals(shadowOf(web.getWebView()).getLastLoadedUrl()));
    }

    private static Intent started(Class<?> screen) throws Exception {
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] next = new Intent[1];
        // The start can happen after the bridge call returns, so the application's
        // started-activity queue is polled instead of read once.
        await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static void signIn() {
        // Saves a user with id u1002 through AccountUtils, the account that getInfo should report.
        User user = new User();
        user.setUserID("u1002");
        user.setLgaxy("654321");
        user.setPlatform("phone");
        AccountUtils.saveUser(user);
    }

    @Test
    public void pageGetsTheUserAndDevice() throws Exception {
        signIn();
        js.getInfo();
        String[] url = new String[1];
        // Waits for the successCallback reply and keeps its URL; the reply's argument is JSON
        // between single quotes.
        await(() -> (url[0] = shadowOf(web.getWebView()).getLastLoadedUrl()).startsWith("javascript:host_sdk.successCallback('"));
        // Takes the text between the first and last single quote, so
        // successCallback('{"userId":"u1002",...}') gives the JSON object.
        JsonObject info = JsonParser.parseString(url[0].substring(url[0].indexOf('\'') + 1, url[0].lastIndexOf('\''))).getAsJsonObject();
        assertEquals("u1002", info.get("userId").getAsString());
        assertEquals("1", info.get("isTempUser").getAsString());
        assertEquals("2", info.get("sdkVersion").getAsString());
        // The token is checked against the server, which maps it back to the user it was issued
        // for.
        assertEquals("u1002", server.tokenOwner(info.get("token").getAsString()));
    }

    /** What the web view asks when a page wants the camera; {@code granted[0]} keeps the answer. */
    private static PermissionRequest cameraAsk(String origin, boolean[] granted) {
        // granted[0] keeps the last answer: grant sets it true and deny sets it false, and a
        // request that is never answered leaves it unchanged.
        return new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                // Only video capture is asked for.
                return new String[]{RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                granted[0] = true;
            }

            @Override
            public void deny() {
                granted[0] = false;
            }
        };
    }

    @Test
    public void aPageOfAnotherSiteNeitherCallsTheAppNorGetsTheCamera() throws Exception {
        WebView view = web.getWebView();
        boolean[] granted = {false};
        // A page from the app's own origin, the server root with a trailing slash, is granted the
        // camera.
        shadowOf(view).getWebChromeClient().onPermissionRequest(cameraAsk(server.url() + "/", granted));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(granted[0]);
        // a link of the page leads to another site, in the same web view
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        view.loadUrl("https://example.org/");
        shadowOf(Looper.getMainLooper()).idle();
        // A bridge call made while the other site is shown must not start the login screen.
        js.login();
        shadowOf(view).getWebChromeClient().onPermissionRequest(cameraAsk("https://example.org/", granted));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        // granted was true before this request, so false here means the other origin's request was
        // denied, not merely left unanswered.
        assertFalse(granted[0]);
        // back on the app's page, its calls are answered again
        view.loadUrl(server.url() + "/page");
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the app's own page, the same call opens the login screen.
        js.login();
        started(LoginActivityNew.class);
    }

    @Test
    public void loginOpensTheLoginScreenAndAuthWithoutTheAppsFails() throws Exception {
        js.login();
        started(LoginActivityNew.class);
        // This test installs neither auth app's package, so both auth calls answer through
        // errorCallback with these messages.
        js.loadUserOpenIdFromWX();
        answered("errorCallback('load openId error')");
        js.loadAuthByAlipay();
        answered("errorCallback('未安装支付宝客户端')");
    }

    @Test
    public void rechargeAndVipOpenTheirScreensAndThePageReloadsOnReturn() throws Exception {
        js.recharge();
        // The recharge screen is told its source through KEY_FROM.
        assertEquals("H5", started(R1Activity.class).getStringExtra(R1Activity.KEY_FROM));
        js.getVip();
        started(VIPZoneActivity.class);
        // Pausing and resuming, as on return from those screens, reloads the page exactly once.
        page.pause().resume();
        assertEquals(1, shadowOf(web.getWebView()).getReloadInvocations());
    }

    @Test
    public void pageOpensABookOrAScreen() throws Exception {
        // The id reaches the details screen as its book_id extra.
        js.openBook("1004");
        assertEquals("1004", started(BookDetailsActivity.class).getStringExtra("book_id"));
        // a book with no chapter list (1003, a file book) opens its details page too
        js.openBook("1003");
        assertEquals("1003", started(BookDetailsActivity.class).getStringExtra("book_id"));
        js.searchBook("夜航船");
        assertEquals("夜航船", started(BookSearchActivity.class).getStringExtra("key"));
        // An empty id is refused through errorCallback and opens no screen.
        js.openBook("");
        answered("errorCallback('书籍信息获取失败(id is null)!')");
    }

    @Test
    public void downloadAddsTheBookToTheShelf() throws Exception {
        // The download replies with the book id, and afterwards the DAO from the app's RoboGuice
        // injector finds the book with the title the server gave.
        js.downloadBook("1004");
        answered("successCallback('1004')");
        assertEquals("夜航船", RoboGuice.getInjector(app()).getInstance(BookDao.class).getBook("1004").getBookTitle());
    }

    @Test
    public void shareGoesThroughThePlatformsApp() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registers a package with this name as installed, so the share panel offers the platform
        // whose app it is.
        shadowOf(app().getPackageManager()).installPackage(wechat);
        js.share("夜航船", "夜里开往海岛的客船", "https://example.org/b/1004", "", "分享给朋友");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the first item of the share panel; the send intent it starts is addressed to that
        // package and carries the link in its text.
        shadowOf(panel).clickOnItem(0);
        Intent send = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.org/b/1004"));
        // The page is told which platform was used.
        answered("successCallback('WEIXIN')");
    }

    @Test
    public void pageControlsTheScreen() throws Exception {
        // The hostsdk=fullscreen query of the page URL hides the title bar.
        open(server.url() + "/page?hostsdk=fullscreen");
        assertEquals(android.view.View.GONE, web.findViewById(R.id.act_web_view_bar).getVisibility());
        js.setViewTitle("夜航船活动");
        js.setCloseable("true");
        // The main looper is idled before the title is read, so changes that reach the view
        // through posted work are applied.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("夜航船活动", ((TextView) web.findViewById(R.id.act_web_view_title)).getText().toString());
        // the page's settings still hold after another web screen was on top of it
        ActivityController<WebViewActivity> first = page;
        // Back history is made available, so finishing on back must come from the closeable
        // setting and not from an empty history.
        shadowOf(web.getWebView()).setCanGoBack(true);
        first.pause();
        // A second web screen opens on top and replaces page, web and js with its own.
        open(server.url() + "/page");
        page.pause();
        first.resume().get().onBackPressed();
        assertTrue(first.get().isFinishing());
        open(server.url() + "/page");
        // exit finishes the screen once the main looper runs.
        js.exit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());
    }

    @Test
    public void pageStatisticsReachTheServer() throws Exception {
        // The event array and the params are sent separately; the params' page name is what later
        // screens opened from the page carry.
        js.setWebStatistics("[{\"pageName\":\"活动页\",\"pageFrom\":[\"书城\"],\"parentPage\":\"/\",\"actionType\":\"click\",\"target\":\"领取_button\"}]");
        js.setWebStatisticsParams("{\"pageName\":\"活动页\",\"pageFrom\":[\"书城\"]}");
        // The statistics calls reply with complete once accepted.
        answered("successCallback('complete')");
        js.showSearch();
        // The search screen started from the page carries the page name set by the params call.
        assertEquals("活动页", SupperActivity.getPageName(started(BookSearchActivity.class)));
        // What is waiting goes up in batches, or at the app's next start.
        UploadManager.submitForStatRecord();
        // Passes once the server holds one record with both the page name and the target from the
        // click event above.
        await(() -> server.statRecords().values().stream().anyMatch(r ->
                "活动页".equals(r.get("page").getAsString()) && "领取_button".equals(r.get("target").getAsString())));
    }
}
