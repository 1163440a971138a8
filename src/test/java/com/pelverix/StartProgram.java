package com.pelverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.activity.GuideActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.common.H5BridgeInterface;
import com.pelverix.activity.MainActivity;
import com.pelverix.recyclerview.WrapRecyclerView;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * The program's start in its host (README: "Start the program"): the server stand-in comes up, the app
 * boots under Robolectric, the launcher is launched and each activity it starts is followed, with the
 * taps a person makes on the way; every screen is saved as a PNG under target/screens/ and its visible
 * texts are printed. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

    private static StubServer server;

    private final File dir = new File("target/screens");

    private int step;

    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/server/data"));
        server.start(0);
        System.setProperty("server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void walk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(GuideActivity.REQUIRED_PERMISSIONS);
        // Android creates the manifest's content providers at start; Robolectric leaves that to us.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pelverix.com.squareup.picasso");
        dir.mkdirs();

        // The services the application starts, as the host would run them.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, service).create().startCommand(0, 1);
        }

        // First start: the launcher sends a new user to the preference choice.
        Activity guide = start(new Intent(app, GuideActivity.class));
        Activity pref = follow(guide);
        pref.findViewById(R.id.female).performClick();
        Activity main = follow(pref);

        // The main screen opens on the shelf; a book opened from it.
        WrapRecyclerView grid = main.findViewById(R.id.fg_book_shelf_recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(grid.getHeaderViewCount());
        first.itemView.performClick();
        Activity reader1 = follow(main);
        // Back leaves the book (it is on the shelf, so nothing is asked).
        reader1.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        controllers.get(reader1).pause().stop().destroy();

        // A later start: the splash with its countdown; tapping it opens the page it names.
        Activity splash = start(new Intent(app, GuideActivity.class));
        splash.findViewById(R.id.act_guide_splash_iv).performClick();
        Activity main2 = follow(splash);
        WebViewActivity web = (WebViewActivity) follow(main2);

        // The page's first link, as its script calls the bridge: the details of a book with paid chapters.
        ((H5BridgeInterface) shadowOf(web.getWebView()).getJavascriptInterface(H5BridgeInterface.NAME)).openBook("1004");
        Activity details = follow(web);
        details.findViewById(R.id.act_book_details_read).performClick();
        Activity reader = follow(details);
        // Next chapter from the menu until a paid one opens the buy page.
        View next = reader.findViewById(R.id.layout_reader_progress_chapter_next);
        for (int i = 0; i < 5 && shadowOf(reader).peekNextStartedActivity() == null; i++) {
            next.performClick();
            settle();
        }
        follow(reader);
    }

    private Activity follow(Activity from) throws Exception {
        settle();
        // A screen that finished itself goes away, as the host would destroy it (its timers stop).
        if (from.isFinishing()) {
            controllers.get(from).pause().stop().destroy();
        }
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            throw new IllegalStateException(from.getClass().getSimpleName() + " started nothing");
        }
        return start(next);
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        controllers.put(activity, controller);
        settle();
        shot(activity, null);
        return activity;
    }

    /** Lets the screen's tasks (on their own threads) finish and its timers run for a second. */
    private static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
        }
    }

    private void shot(Activity activity, String what) throws Exception {
        String name = (++step) + "-" + activity.getClass().getSimpleName() + (what == null ? "" : "-" + what) + ".png";
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + name + ": " + String.join(" | ", texts));
    }

    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
