/*
 * Drives the app's start-up screens under Robolectric against one StubServer shared by the whole
 * class. The tests cover the guide screen, the hobby choice, the main screen, the splash and its
 * skip control, a book opened from the splash, the splash shown again after time in the
 * background, the permission flow and the start statistics. Each test builds the next activity
 * from the intent the previous screen started, so the chain follows the app's own navigation. Work
 * on other threads is waited for with await, which keeps idling the main looper so posted
 * callbacks run until a condition holds or ten seconds pass.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SplashLaunchManager;
import com.umeng.message.PushAgent;
import com.umeng.message.tag.TagManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import reader.page.PageItem;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * One instance for the whole class, started before the first test and stopped after the last.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/server/data"));
        // Port 0 lets the system choose a free port; url() then gives the address, which is
        // published as the server.url system property so code under test that reads it reaches
        // this server.
        server.start(0);
        System.setProperty("server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps later test classes in the same JVM from pointing at a
        // stopped server.
        System.clearProperty("server.url");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void grantAll() {
        // Grants every permission GuideActivity lists as required, so tests that call this start
        // without the explanation dialog that deniedPermissionLeadsToTheAppSettings has to
        // dismiss.
        shadowOf(app()).grantPermissions(GuideActivity.REQUIRED_PERMISSIONS);
    }

    /** Runs the main looper until the condition holds; tasks run on their own threads meanwhile. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline; each pass sleeps at least 20 ms of real time, so the loop makes at
        // most about 500 passes before failing with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The deadline is checked only after the condition fails, so a condition that is
            // already true returns at once even past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the paused main looper by 50 ms and runs what is due, including delayed
            // posts such as countdown ticks; the sleep below gives background threads real time to
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void firstStartChoosesPreferenceThenOpensMain() throws Exception {
        grantAll();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // With no hobby chosen yet, the guide screen's first start leads to the preference choice.
        Intent choice = shadowOf(guide).getNextStartedActivity();
        assertEquals(PreferenceChoiceActivityNew.class.getName(), choice.getComponent().getClassName());

        PreferenceChoiceActivityNew pref = Robolectric.buildActivity(PreferenceChoiceActivityNew.class, choice).setup().get();
        pref.findViewById(R.id.female).performClick();
        // Waits for the choice screen to finish and for the server to record hobby 2 for this
        // device id: the female button maps to 2, and the male button maps to 1 in
        // splashNamingABookOpensThatBookInTheReader.
        await(() -> pref.isFinishing() && Integer.valueOf(2).equals(server.hobby(SettingService.getAppDeviceId())));

        assertEquals(2, AccountUtils.getBookClassId());
        assertTrue(AccountUtils.isPreferenceSelected());
        // the hobby-changed broadcast moves the device's push tag to the chosen hobby
        Field tags = TagManager.class.getDeclaredField("tags");
        // The tags field is private, so it is opened up to read the set held by the push agent's
        // tag manager.
        tags.setAccessible(true);
        // The set is fetched once; the await below keeps reading this same object, so the tag must
        // be added to it in place for the wait to succeed.
        java.util.Set<?> pushTags = (java.util.Set<?>) tags.get(PushAgent.getInstance(app()).getTagManager());
        await(() -> pushTags.contains("TAG_2"));
        Intent main = shadowOf(pref).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // the choice asks for tab 1, which has no page: the shelf shows, its tab selected
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.act_main_page_shelf).getVisibility());
        assertTrue(activity.findViewById(R.id.act_main_tab_shelf).isSelected());
        // Checks that the shelf fragment was created with a view, not only that its container is
        // visible.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.act_main_page_shelf).getView());
    }

    @Test
    public void laterStartShowsSplashCountdownAndSkipGoesOnAtOnce() throws Exception {
        grantAll();
        // Marks the hobby as chosen, so the guide goes to the splash and countdown instead of the
        // preference choice.
        AccountUtils.setHobbyChosen(true, "test");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        final TextView skip = guide.findViewById(R.id.act_guide_time_flag_tv_tt);
        // Waits for the countdown label to be filled in; while it ticks, its text ends with the
        // seconds suffix and the skip word.
        await(() -> skip.getText().toString().endsWith("s 跳过"));

        skip.performClick();
        // Skip starts MainActivity and finishes the guide right away, without waiting out the
        // countdown.
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void splashNamingABookOpensThatBookInTheReader() throws Exception {
        grantAll();
        // a new user chooses the male hobby, whose splash names a book
        GuideActivity first = Robolectric.buildActivity(GuideActivity.class).setup().get();
        PreferenceChoiceActivityNew pref = Robolectric.buildActivity(PreferenceChoiceActivityNew.class, shadowOf(first).getNextStartedActivity()).setup().get();
        pref.findViewById(R.id.male).performClick();
        // Waits for the male choice (hobby 1) to be stored locally, so the next guide screen sees
        // a hobby already chosen.
        await(() -> pref.isFinishing() && AccountUtils.getBookClassId() == 1);

        // a later start: the splash is tapped
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        final TextView skip = guide.findViewById(R.id.act_guide_time_flag_tv_tt);
        await(() -> skip.getText().toString().endsWith("s 跳过"));
        // Tapping the splash image rather than skip goes through MainActivity, which then starts
        // the reader for the book the splash names.
        guide.findViewById(R.id.act_guide_splash_iv).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
        // The controller is kept so that the reader can be torn down at the end.
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class, shadowOf(main).getNextStartedActivity()).setup();
        // readerView is private, so reflection reads the reader's view to inspect the page it
        // displays.
        Field view = BookReadingActivityNew.class.getDeclaredField("readerView");
        view.setAccessible(true);
        final SimpleReaderView page = (SimpleReaderView) view.get(reader.get());
        // Joins the content of every item on the displayed page; while the page info is still
        // null, the text stays empty and the wait goes on.
        await(() -> {
            StringBuilder text = new StringBuilder();
            if (page.getDisplayPageInfo() != null) {
                for (PageItem item : page.getDisplayPageInfo().getItems()) {
                    text.append(item.getContent());
                }
            }
            return text.toString().contains("海岬尽头的灯塔已经亮了四十年");
        });
        // the app has one reader at a time
        reader.pause().stop().destroy();
    }

    @Test
    public void backFromBackgroundAfterTheConfiguredTimeShowsSplash() throws Exception {
        grantAll();
        AccountUtils.setHobbyChosen(true, "test");
        // Activities from earlier tests that were never destroyed can leave the singleton's
        // activeCount raised; zeroing it makes this test's own pause, stop and restart the only
        // things that move it.
        Field count = SplashLaunchManager.class.getDeclaredField("activeCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(SplashLaunchManager.getInstance())).set(0);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app())).setup();
        // Pausing and stopping the only activity puts the app in the background.
        main.pause().stop();
        // getA26() of the upload config is used as the background time in seconds, and idling one
        // second past it puts the return beyond the threshold.
        int delaySeconds = AccountUtils.getUploadConfig().getA26();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(delaySeconds + 1));

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app(), MainActivity.class);
        // Reports MainActivity as the top activity of the single running task, which is what the
        // app sees when it comes back to the foreground.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        main.restart();

        Intent splash = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("isBackground", false));
    }

    @Test
    public void deniedPermissionLeadsToTheAppSettings() throws Exception {
        // No grantAll here, so the guide starts its permission flow; the hobby is marked chosen so
        // the preference choice does not come first.
        AccountUtils.setHobbyChosen(true, "test");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // First the explanation, then the system request.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the explanation led to exactly one system request, and the app counted it.
        assertEquals(1, AccountUtils.getPermissionRequestCount());
        String[] asked = shadowOf(guide).getLastRequestedPermission().requestedPermissions;

        // Every requested permission is answered as denied, in the same order it was asked.
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The request code of the last request is passed back, so the activity matches this result
        // to that request.
        guide.onRequestPermissionsResult(shadowOf(guide).getLastRequestedPermission().requestCode, asked, denied);
        // Asking again is no use once the system stops showing the prompt: the app's settings open.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // The settings screen is started for a result, so it shows up in
        // getNextStartedActivityForResult and not in the plain started queue.
        Intent settings = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void startStatisticsReachTheServer() throws Exception {
        // This test builds no screen itself: it relies on a start-screen record reaching the
        // server from application start-up or from what ran before it, and waits up to ten seconds
        // for any stored record with that page name.
        await(() -> {
            for (JsonObject r : server.statRecords().values()) {
                if ("启动界面".equals(r.get("page").getAsString())) {
                    return true;
                }
            }
            return false;
        });
    }
}
