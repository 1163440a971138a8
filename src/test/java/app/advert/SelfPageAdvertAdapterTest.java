package app.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ads.mediation.AdInfo;
import com.ads.mediation.AdvertListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.model.BannerItem2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfPageAdvertAdapterTest {

    @Test
    public void bannerIsShownAndATapReportsTheClickAndOpensItsPage() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<BannerItem2> banners = new Gson().fromJson(
                "[{\"img\":\"http://127.0.0.1/file/a.png\",\"name\":\"新书推荐\",\"land\":{\"landType\":1,\"param1\":\"http://127.0.0.1/page\"}}]",
                new TypeToken<List<BannerItem2>>() { }.getType());
        SelfPageAdvertAdapter adapter = new SelfPageAdvertAdapter(screen, banners);
        final List<Object> clicked = new ArrayList<>();
        adapter.setListener(new AdvertListener() {
            public void onAdLoaded(Object data) {
            }

            public void onAdFailed(String msg) {
            }

            public void onAdClicked(Object data) {
                clicked.add(data);
            }

            public void onAdClosed() {
            }
        });

        AdInfo info = adapter.getInfo();
        assertEquals("新书推荐", info.getDesc());
        View banner = adapter.render(new FrameLayout(screen), info);
        assertNotNull(banner);
        banner.performClick();

        assertEquals(1, clicked.size());
        assertEquals(WebViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
