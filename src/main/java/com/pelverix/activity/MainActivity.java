/*
 * Hosts the main screen: a bottom tab bar whose only tab and page is the book shelf, with
 * BookShelfFragment attached once. Tab pages register in the static listener list to hear about
 * tab changes and to handle the back key first. Other screens leave a landing page or a reading
 * position in static fields. openPending consumes these in onCreate and onNewIntent, or when
 * clearPending sends the eventCodeK event to a running instance. prepare, called at launch, builds
 * four shared reader ad handles that reader pages fetch through the static getters.
 */
package com.pelverix.activity;

import java.util.Map;
import java.util.HashMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.LandInfo;
import com.pelverix.model.ReadingPosition;
import com.pelverix.service.SettingService;
import com.pelverix.util.ActivityTracker;
import com.pelverix.util.AdvertNavigator;
import com.pelverix.util.AccountUtils;
import com.ads.mediation.AdManager;
import com.ads.mediation.AdPlatform;
import ads.AdSlot2;
import ads.AdPlacements;
import app.advert.SelfPageAdvertAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import android.graphics.Color;
import android.os.Build;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelverix.fragment.BookShelfFragment;

/**
 * 主界面：底部标签（书架）及其页面；打开启动、推送或开屏留下的待办（落地页、阅读位置）
 */
public class MainActivity extends SupperActivity implements View.OnClickListener {

    public static final int TAB_SHELF = 0;

    private static final String EXTRA_TAB = "tab";

    /**
     * 标签页：切换标签时得知
     */
    public interface PageListener {
        void handOnTabChanged(int index);

        int getTabIndex();
    }

    /**
     * 标签页：先于主界面处理返回键
     */
    public interface StateListener {
        boolean onBackKeyDown(int keyCode, KeyEvent event);
    }

    /**
     * The list is copy-on-write, so selectTab and onKeyDown can iterate while a callback adds or
     * removes listeners. It is static, so entries outlive any single MainActivity until they are
     * removed. Any object may be added, but only PageListener and StateListener instances are ever
     * called.
     */
    private static final List<Object> listeners = new CopyOnWriteArrayList<>();

    /**
     * Static and volatile so another screen can set it before any MainActivity exists, and
     * openPending sees the latest value.
     */
    private static volatile LandInfo pendingLand;

    private static volatile ReadingPosition pendingReading;

    private TextView[] tabViews;

    private View[] pageViews;

    /**
     * Starts at -1 so the first selectTab call never hits the early return.
     */
    private int currentTab = -1;

    public static Intent createIntent(Context context) {
        return createIntent(context, TAB_SHELF);
    }

    public static Intent createIntent(Context context, int tab) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * 启动页打开时调用，为主界面做准备
     */
    public static void prepare(Activity activity) {
        prepareReaderAds(activity);
    }

    public static void addListener(Object listener) {
        listeners.add(listener);
    }

    public static void removeListener(Object listener) {
        listeners.remove(listener);
    }

    /**
     * 记下要打开的落地页，主界面出现时打开
     */
    public static void setPendingLand(LandInfo land) {
        pendingLand = land;
    }

    /**
     * 记下要打开的阅读位置，主界面出现时打开
     */
    public static void setPendingReading(ReadingPosition position) {
        pendingReading = position;
    }

    /**
     * 把待办交给正在运行的主界面去打开
     */
    public static void clearPending() {
        // When no instance is tracked, nothing is sent; the pending values stay in place for the
        // next onCreate to open.
        if (isRunning()) {
            // The event carries no data. executeEvent matches eventCodeK and openPending reads the
            // static fields itself.
            BaseApplication.getDefaultMessageSender().sendEvent(new Event(findLocation(MainActivity.class), SettingService.eventCodeK));
        }
    }

    public static boolean isRunning() {
        return ActivityTracker.getInstance().contains(MainActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabViews = new TextView[]{(TextView) findViewById(R.id.act_main_tab_shelf)};
        pageViews = new View[]{findViewById(R.id.act_main_page_shelf)};
        for (TextView tab : tabViews) {
            tab.setOnClickListener(this);
        }
        // After a recreation the fragment manager restores the earlier shelf fragment, so this
        // check stops a second one being added. commitNow attaches the fragment before selectTab
        // runs.
        if (getSupportFragmentManager().findFragmentById(R.id.act_main_page_shelf) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.act_main_page_shelf, new BookShelfFragment())
                    .commitNow();
        }
        selectTab(getIntent().getIntExtra(EXTRA_TAB, TAB_SHELF));
        // Consumes anything left pending before this screen was created.
        openPending();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 书架页到 onStart 才建好视图、登记为监听者，onCreate 里选标签时它还收不到：这时告诉它显示的标签
        for (Object l : listeners) {
            if (l instanceof PageListener) {
                ((PageListener) l).handOnTabChanged(currentTab);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
        // An intent without a tab extra keeps the current tab.
        if (intent.hasExtra(EXTRA_TAB)) {
            selectTab(intent.getIntExtra(EXTRA_TAB, TAB_SHELF));
        }
        openPending();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabViews.length; i++) {
            if (v == tabViews[i]) {
                selectTab(i);
            }
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void selectTab(int index) {
        // Example: with one tab, index 1 gives 1 >= 1, so the shelf (0) is shown.
        if (index < 0 || index >= tabViews.length) {
            // 没有页面的标签（如偏好选择给的 1）显示书架
            index = TAB_SHELF;
        }
        // Reselecting the shown tab returns before listeners hear about it again.
        if (index == currentTab) {
            return;
        }
        currentTab = index;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == index);
            pageViews[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        for (Object l : listeners) {
            if (l instanceof PageListener) {
                ((PageListener) l).handOnTabChanged(index);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a listener that is both kinds and whose getTabIndex equals currentTab is offered
        // the key. The first one that returns true consumes it; otherwise the default handling
        // runs.
        for (Object l : listeners) {
            if (l instanceof StateListener && l instanceof PageListener
                    && ((PageListener) l).getTabIndex() == currentTab
                    && ((StateListener) l).onBackKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void executeEvent(Event event) {
        if (event.getWhat() == SettingService.eventCodeK) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    openPending();
                }
            });
        }
    }

    /**
     * 打开待办的落地页
     */
    private void openPending() {
        // Each value is read and then nulled, so it opens once; a later call finds nothing.
        LandInfo land = pendingLand;
        pendingLand = null;
        if (land != null) {
            AdvertNavigator.navigate(this, land);
        }
        ReadingPosition position = pendingReading;
        pendingReading = null;
        if (position != null) {
            // 从该章开始读：先记下阅读位置，阅读界面打开时按它定位
            try {
                // The record is saved before the reader starts, so the reader can open at this
                // chapter. A failed save is only logged, and the book is still opened.
                ReadRecord record = ReadRecord.create(position.getBookId());
                record.setChapterIndex(position.getChapterIndex());
                ReadRecordDao.getReadRecordDao().saveReadRecord(record);
            } catch (Exception e) {
                Logger.e("MainActivity", "openPending()", e);
            }
            ReadingPosition.setOpened(position.getBookId());
            startActivity(BookReadingActivityNew.createOpenBookByIdIntent(this, position.getBookId()));
        }
    }

    // ---- 书架页用到的 ----

    /**
     * 书架的模式：1 时书架切回时回到根目录并重新载入
     */
    private static volatile int shelfMode = 0;

    /**
     * Keys are expected to be tab indices as strings; getTabPosition parses them.
     */
    private final java.util.Map<String, Object> pages = new java.util.HashMap<String, Object>();

    public static int getShelfMode() {
        return shelfMode;
    }

    public static void resetShelfMode() {
        shelfMode = 0;
    }

    /**
     * 列表滑动中暂停加载图片，停下后继续
     */
    public void setScrolling(boolean scrolling) {
        ImageLoader loader = ImageLoader.getInstance();
        // Before the image loader is initialised there is nothing to pause or resume.
        if (!loader.isInited()) {
            return;
        }
        if (scrolling) {
            loader.pause();
        } else {
            loader.resume();
        }
    }

    /**
     * 状态栏：1 为透明，页面内容延伸到状态栏下（书架的顶部背景图）
     */
    public void setStatusBarMode(int mode) {
        // setStatusBarColor exists only from API 21, so older systems keep their default status
        // bar.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        View decor = getWindow().getDecorView();
        if (mode == 1) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            // Any mode other than 1 clears the layout flags but leaves the status bar colour as it
            // was.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * @return 待打开的落地页、阅读位置的个数
     */
    public int getPendingAction() {
        // Ranges from 0 to 2; for example, a pending landing page with no reading position gives
        // 1.
        return (pendingLand != null ? 1 : 0) + (pendingReading != null ? 1 : 0);
    }

    /**
     * 个人中心：账户与登录
     */
    public void openUserCenter() {
        startActivity(LoginActivityNew.createIntent(this));
    }

    /**
     * 书架进入编辑模式时（true）收起底部标签栏，让出位置给书架的编辑栏
     */
    public void setMainBarVisible(boolean editing) {
        // Passing true hides the bar.
        View bar = findViewById(R.id.act_main_tab_bar);
        if (bar != null) {
            bar.setVisibility(editing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 记下显示在标签页 key 中的页面
     */
    public void registerPage(String key, Object page) {
        pages.put(key, page);
    }

    public void unregisterPage(String key) {
        pages.remove(key);
    }

    /**
     * @return 显示 cls 类页面的标签页，没有时为 -1
     */
    public int getTabPosition(Class<?> cls) {
        // Registered pages are searched first. A matching page whose key is not a number is
        // skipped. HashMap order is unspecified, so if several pages match, any of them may win.
        for (java.util.Map.Entry<String, Object> e : pages.entrySet()) {
            if (cls.isInstance(e.getValue())) {
                try {
                    return Integer.parseInt(e.getKey());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Falls back to the fragment inside each page container; the container's position is the
        // tab index.
        for (int i = 0; i < pageViews.length; i++) {
            if (cls.isInstance(getSupportFragmentManager().findFragmentById(pageViews[i].getId()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return 底部标签栏的高度
     */
    public int getTabBarHeight() {
        View bar = findViewById(R.id.act_main_tab_bar);
        if (bar != null && bar.getHeight() > 0) {
            return bar.getHeight();
        }
        // Used when the bar is missing or not laid out yet. For example, at density 2.0 this gives
        // 104 px; the cast drops any fraction.
        return (int) (52 * getResources().getDisplayMetrics().density);
    }

    /**
     * @return 界面正在关闭或已销毁
     */
    public boolean isSelfDestoryed() {
        return isFinishing() || isDestroyed();
    }

    // ---- 阅读页的广告：页间整页广告、视频广告、章节尾卡片、章节中间卡片，由加载广告的一方放入 ----

    private static volatile com.ads.mediation.AdHandle pageAdHandle;

    private static volatile com.ads.mediation.AdHandle videoAdHandle;

    private static volatile com.ads.mediation.AdHandle cardAdHandle;

    private static volatile com.ads.mediation.AdHandle middleCardAdHandle;

    /**
     * 按广告位配置（AccountUtils.getAdPlacements）为阅读页备好四种广告，各抽一个平台并开始加载：
     * 页间广告（page：广点通插屏，其余为自营的页间广告）、视频广告（videoPage：广点通）、
     * 章节尾卡片（chapterEnd：广点通或穿山甲）、章节中间卡片（chapterContent：广点通或穿山甲）。
     * 没有配置时不做事。每次启动按当时的配置重新备好（旧的先释放），各阅读页共用
     */
    private static synchronized void prepareReaderAds(Activity activity) {
        // The placements are read on every call, so each launch uses the configuration current at
        // that time.
        AdPlacements placements = AccountUtils.getAdPlacements();
        if (activity == null || placements == null) {
            return;
        }
        // release always returns null. Old handles are therefore recycled and cleared before any
        // new load, and a handle stays null if the code below throws before reaching it.
        pageAdHandle = release(pageAdHandle);
        videoAdHandle = release(videoAdHandle);
        cardAdHandle = release(cardAdHandle);
        middleCardAdHandle = release(middleCardAdHandle);
        try {
            AdSlot2.AdSelection page = select(placements.getPage());
            // A gdt page slot falls back to the self-served adapter when no primary factory
            // exists, so the page handle is set whenever this line is reached.
            if (page.getAdv_type() == AdPlatform.gdt && AdManager.getPrimaryFactory() != null) {
                pageAdHandle = load(AdManager.getPrimaryFactory().createInterstitialAd(activity, page.getAdvPos().getAppId(), page.getAdvPos().getAdId()));
            } else {
                pageAdHandle = load(new SelfPageAdvertAdapter(activity, null));
            }
            AdSlot2.AdSelection video = select(placements.getVideoPage());
            // The video handle is set only for gdt; any other platform leaves it null.
            if (video.getAdv_type() == AdPlatform.gdt) {
                videoAdHandle = load(AdManager.loadAd(activity, video.getAdvPos().getAppId(), video.getAdvPos().getAdId(), null));
            }
            AdSlot2.AdSelection card = select(placements.getChapterEnd());
            // Chapter-end and mid-chapter cards accept gdt or tt; any other platform leaves that
            // handle null.
            if (card.getAdv_type() == AdPlatform.gdt) {
                cardAdHandle = load(AdManager.loadFullScreenAd(activity, card.getAdvPos().getAppId(), card.getAdvPos().getAdId(), null));
            } else if (card.getAdv_type() == AdPlatform.tt) {
                cardAdHandle = load(AdManager.loadDrawAd(activity, card.getAdvPos().getAppId(), card.getAdvPos().getAdId(), null));
            }
            AdSlot2.AdSelection middle = select(placements.getChapterContent());
            if (middle.getAdv_type() == AdPlatform.gdt) {
                middleCardAdHandle = load(AdManager.loadContentAd(activity, middle.getAdvPos().getAppId(), middle.getAdvPos().getAdId(), null));
            } else if (middle.getAdv_type() == AdPlatform.tt) {
                middleCardAdHandle = load(AdManager.loadPopupAd(activity, middle.getAdvPos().getAppId(), middle.getAdvPos().getAdId(), null));
            }
        } catch (Exception e) {
            Logger.e("MainActivity", "prepareReaderAds()", e);
        }
    }

    private static com.ads.mediation.AdHandle release(com.ads.mediation.AdHandle handle) {
        if (handle != null) {
            handle.recycle();
        }
        return null;
    }

    private static AdSlot2.AdSelection select(AdSlot2 slot) {
        // A missing slot is computed from a new AdSlot2 instead of being skipped.
        return slot != null ? slot.calc() : new AdSlot2().calc();
    }

    /**
     * 开始加载（广告手柄的 show2 即加载）
     */
    private static com.ads.mediation.AdHandle load(com.ads.mediation.AdHandle handle) {
        if (handle != null) {
            handle.show2();
        }
        // Returns the handle so a load can be assigned in one expression; null passes through
        // unchanged.
        return handle;
    }

    /**
     * @return 翻页间插入的整页广告，没有时为 null
     */
    public static com.ads.mediation.AdHandle getPageAdHandle() {
        return pageAdHandle;
    }

    /**
     * @return 翻页间插入的视频广告，没有时为 null
     */
    public static com.ads.mediation.AdHandle getVideoAdHandle() {
        return videoAdHandle;
    }

    /**
     * @return 章节尾的卡片广告，没有时为 null
     */
    public static com.ads.mediation.AdHandle getCardAdHandle() {
        return cardAdHandle;
    }

    /**
     * @return 章节中间的卡片广告，没有时为 null
     */
    public static com.ads.mediation.AdHandle getMiddleCardAdHandle() {
        return middleCardAdHandle;
    }

    /**
     * @return 上报广告结果时带的参数：广告位id
     */
    public static Map<String, String> buildAdConfig(String adId) {
        // Each call builds a new map holding only the ad_id entry.
        Map<String, String> params = new HashMap<String, String>();
        params.put("ad_id", adId);
        return params;
    }
}
