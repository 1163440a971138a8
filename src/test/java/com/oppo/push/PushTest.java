/*
 * Checks push message handling and device-token registration against a local StubServer. A tapped
 * Oppo notification reaches OppoPushMessageHandActivity with a custom JSON payload. In it,
 * landType 2 with a book id opens the reader, landType 1 with a URL opens the web page, an empty
 * land opens only MainActivity, and text that isn't JSON opens nothing. Every target is reached
 * through MainActivity, which openedFromMain builds from the intent the push started. The token
 * tests poll until the server holds the expected token for this device id.
 */
package com.oppo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.service.SettingService;
import com.pelverix.util.ActivityTracker;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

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

    /** Screens of earlier tests never close: the app starts with no main screen running. */
    @Before
    public void noScreenRunning() throws Exception {
        // The activities field is private, so reflection makes it reachable before it is cleared.
        Field list = ActivityTracker.class.getDeclaredField("activities");
        list.setAccessible(true);
        ((List<?>) list.get(ActivityTracker.getInstance())).clear();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A tap on an Oppo notification: the message's payload reaches the hand-off screen. */
    private static OppoPushMessageHandActivity tap(String custom) {
        Intent intent = new Intent(app(), OppoPushMessageHandActivity.class)
                .putExtra("custom", custom).putExtra("title", "新章节").putExtra("content", "更新了");
        // setup runs create, start and resume, so the screen has handled the extras when it is
        // returned; only the custom payload differs between tests.
        return Robolectric.buildActivity(OppoPushMessageHandActivity.class, intent).setup().get();
    }

    /** The main screen the push started, and the screen it then opened. */
    private static Intent openedFromMain() {
        // The push must start MainActivity first; the target screen is started only by
        // MainActivity, once it is set up with that intent.
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // null when MainActivity starts nothing more.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void messageWithABookOpensTheReaderAtIt() {
        // landType 2 carries the book id in param1, and the hand-off screen finishes itself.
        OppoPushMessageHandActivity hand = tap("{\"land\":{\"landType\":2,\"param1\":\"1001\"}}");
        assertTrue(hand.isFinishing());
        Intent reader = openedFromMain();
        assertEquals(BookReadingActivityNew.class.getName(), reader.getComponent().getClassName());
        // String.valueOf lets the check hold whatever serializable type carries the id.
        assertEquals("1001", String.valueOf(reader.getSerializableExtra("book_id")));
    }

    @Test
    public void umengMessageWithAUrlOpensTheWebPage() throws Exception {
        // Umeng's after_open go_custom carries the same land payload, here landType 1 with a page
        // on the stub server.
        JSONObject body = new JSONObject().put("title", "活动").put("text", "点开看看").put("after_open", "go_custom")
                .put("custom", "{\"land\":{\"landType\":1,\"param1\":\"" + server.url() + "/page\"}}");
        JSONObject msg = new JSONObject().put("msg_id", "m1").put("message_id", "m1").put("body", body);
        PushAgent.getInstance(app()).open(new UMessage(msg));
        // open posts its work to the main looper, so it is idled before the started screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = openedFromMain();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
    }

    @Test
    public void messageWithNeitherOpensOnlyTheMainScreen() {
        tap("{\"land\":{}}");
        // An empty land still starts MainActivity, which then opens nothing more.
        assertNull(openedFromMain());
    }

    @Test
    public void malformedPayloadIsIgnored() {
        OppoPushMessageHandActivity hand = tap("not json");
        assertTrue(hand.isFinishing());
        // The payload cannot be parsed, so the screen finishes and starts no activity at all, not
        // even MainActivity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void deviceTokenReachesTheServer() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // the server keeps the token of an earlier test's phone until this one's arrives
        while (server.deviceToken(SettingService.getAppDeviceId()) == null
                || !server.deviceToken(SettingService.getAppDeviceId()).equals(PushAgent.getInstance(app()).getRegistrationId())) {
            // Each round advances the looper 50 ms and sleeps 20 ms, for up to 10 seconds, until
            // the server's token equals the Umeng registration id.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A phone with the system's push app (com.coloros.mcs) installed when the app starts. */
    public static class PhoneWithSystemPush extends SupperApplication {
        @Override
        public void onCreate() {
            // The package is installed before super.onCreate, so the application's start-up code
            // already finds it.
            PackageInfo mcs = new PackageInfo();
            mcs.packageName = "com.coloros.mcs";
            shadowOf(getPackageManager()).installPackage(mcs);
            super.onCreate();
        }
    }

    @Test
    @Config(application = PhoneWithSystemPush.class)
    public void withTheSystemPushItsRegisterIdReachesTheServerAsTheDeviceToken() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Waits until the application's cached value and the server's token for this device are
        // the same string.
        while (SupperApplication.cachedValue == null
                || !SupperApplication.cachedValue.equals(server.deviceToken(SettingService.getAppDeviceId()))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The token kept here must be the system push's register id, which begins with CN_.
        assertTrue(SupperApplication.cachedValue.startsWith("CN_"));
    }
}
