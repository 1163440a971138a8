/*
 * Exercises the ad mediation layer under Robolectric. AdManager returns the factories and loads
 * splash, banner, content, draw and reward ads for the gdt and tt platforms, chosen by app id.
 * Each test drives the returned AdHandle through render, bind, click and recycle, while Recorder
 * captures every listener call. Results arrive on the main looper, so tests idle it before
 * checking. setUp gives each test a new activity with a FrameLayout container, initialises the
 * secondary factory with that activity and registers Picasso's provider.
 */
package com.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.mediation.impl.AdListResult;
import com.ads.mediation.impl.AdvertFactoryOne;
import com.ads.mediation.impl.AdvertFactoryTwo;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private Activity activity;
    private FrameLayout container;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty Recorder.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        AdManager.getSecondaryFactory().init(activity);
        // Robolectric does not create manifest content providers, so Picasso's is set up by hand
        // under the authority the app declares.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pelverix.com.squareup.picasso");
    }

    /**
     * Runs everything queued on the main looper, where load and click callbacks are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void factoriesAreLookedUpByName() {
        // With no Baidu factory, loadSplashAd has nothing to load from and returns null.
        assertTrue(AdManager.getPrimaryFactory() instanceof AdvertFactoryTwo);
        assertTrue(AdManager.getSecondaryFactory() instanceof AdvertFactoryOne);
        assertNull(AdManager.getBaiduFactory());
        assertNull(AdManager.loadSplashAd(activity, "app", "pos", recorder));
    }

    @Test
    public void gdtSplashLoadsAndItsClickIsReported() {
        // The gdt app id sends the default ad to the gdt platform, and the loaded result holds a
        // list of six entries.
        AdHandle handle = AdManager.loadDefaultAd(activity, "gdt-app", "splash-pos", recorder);
        idle();
        assertEquals(AdPlatform.gdt, handle.getPlatform());
        assertEquals(6, ((List<?>) ((AdListResult) recorder.loaded).getData()).size());
        AdInfo info = handle.getInfo();
        View view = handle.render(container, info);
        assertTrue(view instanceof ImageView);
        // bindView alone makes the listener report a click with the very same AdInfo; no tap is
        // performed.
        handle.bindView(view, info);
        assertSame(info, recorder.clicked);
        handle.recycle();
    }

    @Test
    public void ttSplashShowsInItsContainerAndItsClickIsReported() {
        // The banner is created inside the container, and its listener is attached afterwards
        // through AdBinder before the looper runs the load.
        AdHandle handle = AdManager.getSecondaryFactory().createBannerAd(activity, "tt-app", "splash-code", container);
        AdBinder.create().bindListener(handle, recorder);
        idle();
        // Loading adds exactly one view to the container.
        assertEquals(1, container.getChildCount());
        Object splash = ((AdListResult) recorder.loaded).getData();
        ((ViewGroup) container.getChildAt(0)).getChildAt(0).performClick();
        // Clicking the first child of that view reports the same data object that was loaded.
        assertSame(splash, recorder.clicked);
    }

    @Test
    public void aPlacementWithoutIdFails() throws Exception {
        // An empty placement id must end in onAdFailed, with a JSON message whose code is not 0,
        // and never in onAdLoaded.
        AdManager.loadDefaultAd(activity, "gdt-app", "", recorder);
        idle();
        assertNull(recorder.loaded);
        assertTrue(new JSONObject(recorder.failed).getInt("code") != 0);
    }

    @Test
    public void gdtInChapterAdIsRenderedThroughItsProvider() {
        AdHandle handle = AdManager.loadContentAd(activity, "gdt-app", "content-pos", recorder);
        idle();
        AdInfo info = handle.getInfo();
        View view = handle.render(container, info);
        // render tags the view it returns with the AdInfo it drew.
        assertSame(info, view.getTag());
        // The view is attached to the container and the looper is idled after bindClick, before
        // its first child is clicked.
        container.addView(view);
        handle.bindClick(view, info);
        idle();
        ((ViewGroup) view).getChildAt(0).performClick();
        assertSame(info, recorder.clicked);
        handle.recycle();
    }

    @Test
    public void ttChapterEndAdFillsItsLayout() {
        // The tt draw ad's layout is filled from the AdInfo. The test reads back the title and
        // description views, and the look-info button with its fixed label.
        AdHandle handle = AdManager.loadDrawAd(activity, "tt-app", "end-code", recorder);
        idle();
        AdInfo info = handle.getInfo();
        View view = handle.render(container, info);
        handle.bindClick(view, info);
        assertEquals(info.getImageUrl(), ((TextView) view.findViewById(com.pelverix.R.id.iv_title_tt_end)).getText().toString());
        assertEquals(info.getDesc(), ((TextView) view.findViewById(com.pelverix.R.id.iv_adv_desc_tv_tt_end)).getText().toString());
        assertEquals("查看详情", ((TextView) view.findViewById(R.id.iv_adv_look_info)).getText().toString());
        // A click on the whole rendered view reports the AdInfo to the listener.
        view.performClick();
        assertSame(info, recorder.clicked);
    }

    @Test
    public void rewardVideoReportsTheRewardAfterItPlayed() {
        Map<String, Object> params = new HashMap<>();
        params.put("userID", "u1");
        // The reward ad is loaded without a listener; the listener is set afterwards, and a saved
        // uuid is restored before show2.
        AdHandle handle = AdManager.loadAdWithParams(activity, "tt-app", "reward-code", params, null);
        handle.setListener(recorder);
        Bundle state = new Bundle();
        state.putString("uuid", "token-1");
        handle.restoreState(state);
        handle.show2();
        idle();
        // Right after showing, the listener has seen onResult with isOversea true, then onShow,
        // and nothing else yet.
        assertEquals("[result:true, show]", recorder.events.toString());
        // Advancing the main looper by 15 seconds lets the video play out, which adds the onFinish
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("[result:true, show, finish:true]", recorder.events.toString());
    }

    /** Keeps what the ad layer reports. */
    static class Recorder implements AdDetailListener {
        Object loaded;
        Object clicked;
        String failed;
        /**
         * Order of the reward-video calls, as short strings such as result:true, show and
         * finish:true, compared as one list string.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onAdLoaded(Object data) {
            loaded = data;
        }

        @Override
        public void onAdFailed(String msg) {
            failed = msg;
        }

        @Override
        public void onAdClicked(Object data) {
            clicked = data;
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }

        @Override
        public void onResult(boolean isOversea, int src, String posId) {
            events.add("result:" + isOversea);
        }

        @Override
        public void onShow() {
            events.add("show");
        }

        @Override
        public void onClose() {
            events.add("close");
        }

        @Override
        public void onFinish(boolean isOversea, int src, String posId) {
            events.add("finish:" + isOversea);
        }
    }
}
