/*
 * Runs the app's launch screen: it gets the runtime permissions first, then shows either a
 * configured splash image or an SDK ad, and finally leaves for MainActivity or the
 * preference-choice screen, or simply finishes on a background launch. onCreate leads to
 * proceedAfterPermissions, either directly or through the request and denial callbacks.
 * proceedAfterPermissions builds the layout and starts loadSplashAd, and its task calls
 * showAdvert2, which picks the source. Every exit goes through jumpToNext, which the canJump flag
 * limits to one navigation. GuideHandler drives the per-second countdown and a 15-tick watchdog.
 * It shares the static splashConfig and splashBitmap with the load task. Nearly every step also
 * queues a StatRecord through UploadManager.
 */
package com.pelverix.activity;

import common.GsonUtil;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.model.ErrorRecord;
import app.data.model.UploadManager;

import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;

import notch.ChapterSpaceHolder;

import ads.AdItem;
import ads.AdPlacements;
import ads.AdSlot2;

import dialog.DialogDismissListener.OnDialogCloseListener;

import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AppConfig;
import com.pelverix.model.FeatureFlags;
import com.pelverix.model.LandInfo;
import com.pelverix.model.LauncherPage;
import com.pelverix.model.PageRegistry;
import com.pelverix.model.SplashConfig;
import com.pelverix.model.UploadConfig;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.SplashBitmapTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnimationUtil;
import com.pelverix.util.AppUtils;
import com.pelverix.util.DeviceIdUtil;
import com.umeng.socialize.UMShareAPI;
import com.ads.mediation.AdBinder;
import com.ads.mediation.AdFactory;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdInfo;
import com.ads.mediation.AdManager;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.AdvertListener;
import com.ads.mediation.impl.AdListResult;
import com.ads.mediation.impl.CountHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * APP启动页
 */
public class GuideActivity extends Activity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * The order of this array sets the order in which permissions are requested and the numbering
     * that getPermissionNamesText shows.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Created in onCreate before any path can post to it. Every timer, the watchdog and the
     * delayed jumps run through this handler.
     */
    private GuideHandler handler = null;
    /**
     * Seconds left on the skip button. startCountdown sets it and each handler_timer message takes
     * one off. The 3 is only the value before any countdown starts.
     */
    private final AtomicInteger countdown = new AtomicInteger(3);
    /**
     * Gate for jumpToNext. It starts true, is cleared by the first jump or by an ad click, and is
     * set again by onResume, by the watchdog and by a tt skip click.
     */
    private boolean canJump = true;
    /**
     * True only once proceedAfterPermissions has inflated the layout. onPause and onResume check
     * it so that the watchdog never runs while only the permission flow is on screen.
     */
    private boolean hasLaidOut = false;
    /**
     * The splash source in use. showAdvert2 sets it to self when a config exists and replaces it
     * with the placement's pick. showAdvertView overwrites it with the handle's own platform.
     */
    private AdPlatform advType = AdPlatform.none;
    /**
     * Volatile because GuideHandler reads it on every message. Once onDestroy sets it, queued
     * messages are ignored.
     */
    private volatile boolean destroyed = false;
    private TextView advertFlagView;
    private TextView timeFlagView;

    /**
     * These two are kept from showAdvertView so that a tap on advertAllLayout can bind the
     * rendered view and its AdInfo again.
     */
    private View advertView;
    private Object advertObject;
    private View advertAllLayout;
    ViewGroup advertContainer;
    ViewGroup gdtContainer;
    ViewGroup ttContainer;

    private ImageView splashImage;

    /**
     * Static, so both fields outlive a single activity instance. The load task writes them, and
     * onDestroy clears only the bitmap. A config from an earlier load can therefore still be read
     * when proceedAfterPermissions passes it on.
     */
    private static volatile SplashConfig splashConfig = null;
    private static volatile Bitmap splashBitmap = null;

    /**
     * gdtSplashAd is the handle from AdManager.loadDefaultAd and ttSplashAd the one from the
     * secondary factory. onDestroy recycles both when they are set.
     */
    AdHandle gdtSplashAd, ttSplashAd;

    /**
     * Watchdog ticks counted by handler_count. It is never reset, so ticks add up across pause and
     * resume, but none are counted while paused.
     */
    final AtomicInteger handleCount = new AtomicInteger(0);

    public GuideActivity() {
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, GuideActivity.class);
    }

    /**
     * The "isBackground" extra decides whether onCreate reports an icon launch, what
     * getLaunchScene returns, and whether jumpToNext starts a new screen or only finishes.
     */
    public static Intent createIntentForBackground(Context context, boolean isBackground) {
        return new Intent(context, GuideActivity.class).putExtra("isBackground", isBackground);
    }

    /**
     * Looked up lazily in showAdvertView. showAdvertLayout depends on it being set already,
     * because it reads its parent layout.
     */
    ImageView lookMoreImage = null;
    /**
     * Umeng-style event parameters. reportAdvertShow fills them only on its first call, and
     * reportAdClick sends a click event only after that has happened.
     */
    private final HashMap<String, String> statParams = new HashMap<>();
    private int adClickCount = 0;
    /**
     * Queues a view record on the kai_pin page. The target is a milestone such as entry, exit or a
     * chosen route, and the user-type parameter is added as a page parameter.
     */
    private void reportSplashTarget(String target) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(AppPage.kai_pin.name());
        record.setAction(ActionType.view.name());
        record.setTarget(target);
        record.addParamForPage(getUserTypeParams());
        UploadManager.addToDB2(record);
    }
    /**
     * Code given to EasyPermissions.requestPermissions. onPermissionsDenied compares against it to
     * see whether the denial came from this screen's own request.
     */
    private final int PERMISSION_REQUEST_CODE = 6568;
    /**
     * Shared opening text for the system-request rationale and for the title of the "denied, don't
     * ask again" dialog.
     */
    private String permissionRationale = "为了给您提供更好的阅读体验，请允许我们开启下列权限";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the launcher page and records entry before any branch, so that even a launch
        // that goes straight to permissions or preferences is reported.
        PageRegistry.getInstance().put(AppPage.kai_pin, LauncherPage.getNewInstance());
        reportSplashTarget(AppConfig.STAT("开屏_进入"));
        // Only a cold launch counts as an icon launch. A return from the background built with
        // createIntentForBackground is not reported.
        if(!getIntent().getBooleanExtra("isBackground",false)){
            reportSplashStat("icon启动", null);
        }
        ChapterSpaceHolder.attach(this);
        handler = new GuideHandler(this);
        SupperActivity.setupActivity(this);

        SupperApplication.setFlag(true);

        MainActivity.prepare(this);

        // Permission flow, driven by a stored request count. From 2 upward the launch goes on
        // without permissions. From 1 the system prompt is shown again. At 0 the explanation
        // dialog comes first, and its dismissal calls requestPermissions. Both prompt branches
        // return, and the launch goes on later from the permission callbacks.
        boolean needTip = !EasyPermissions
                .hasPermissions(this, REQUIRED_PERMISSIONS);
        if (needTip) {
            int permissionRequestCount = AccountUtils.getPermissionRequestCount();
            Logger.e("GuideActivity", "onCreate(),n=" + permissionRequestCount);
            if(permissionRequestCount>=2){
                proceedAfterPermissions();
            }else {
                if (permissionRequestCount > 0) {
                    requestPermissions();
                    return;
                } else {
                    showPermissionExplain();
                    return;
                }
            }
        } else {
            proceedAfterPermissions();
        }
    }

    /**
     * Users who have not chosen reading preferences are sent to PreferenceChoiceActivityNew before
     * any layout or ad is set up. Otherwise the splash layout is built, the watchdog is started
     * and the ad or image load begins.
     */
    private void proceedAfterPermissions() {
        if (!AccountUtils.isPreferenceSelected()) {
            reportSplashTarget(AppConfig.STAT("跳转至偏好先择_A"));
            Intent intent = PreferenceChoiceActivityNew.createIntent(this, createSdkLogger());
            SupperActivity.putSourceExtras(intent, GuideActivity.class.getName(), getIntent());
            SupperActivity.putPageHistory(intent, splashConfig != null ? GsonUtil.getGson().toJson(splashConfig) : null);
            startActivity(intent);
            finish();
        } else {
            hasLaidOut = true;

            setContentView(R.layout.act_guide);

            advertFlagView = (TextView) findViewById(R.id.act_guide_advert_flag_tv_tt);
            advertFlagView.setVisibility(View.INVISIBLE);
            timeFlagView = (TextView) findViewById(R.id.act_guide_time_flag_tv_tt);
            timeFlagView.setOnClickListener(this);
            splashImage = (ImageView) findViewById(R.id.act_guide_splash_iv);
            splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
            splashImage.setBackgroundColor(Color.WHITE);

            // With no layout params the image gets MATCH_PARENT on both axes (-1, -1). Otherwise
            // the existing params are forced to the full screen size, so the FIT_XY image fills
            // the display.
            ViewGroup.LayoutParams _p = splashImage.getLayoutParams();
            if (_p == null) {
                _p = new ViewGroup.LayoutParams(-1, -1);
            }else {
                _p.width = SupperApplication.getScreenWidth();
                _p.height = SupperApplication.getScreenHeight();
            }
            splashImage.setLayoutParams(_p);

            splashImage.setOnClickListener(this);

            // Starts the 1-second watchdog. After 15 ticks GuideHandler forces a jump, even when
            // no ad callback or countdown ever fires.
            handler.sendEmptyMessageDelayed(GuideHandler.handler_count, 1000);

            this.advertAllLayout = findViewById(R.id.act_guide_advert_all_layout);
            advertAllLayout.setOnClickListener(this);

            advertContainer = (ViewGroup) findViewById(R.id.act_guide_advert_container_layout);
            gdtContainer = (ViewGroup) findViewById(R.id.act_guide_advert_container_gdt);

            loadSplashAd();
        }
    }

    /**
     * Maps the platform id to a Chinese display name for the SDK result reports. The ids 1 to 4
     * and -1 are named, and any other id becomes "unknown(n)".
     */
    public static String advTypeName(AdPlatform advType) {
        int advInt = advType.getPlatformId();
        return advInt == 1 ? "运营配置"  :
                advInt == 2 ? "广点通" :
                        advInt == 3 ? "百度" :
                                advInt == 4 ? "穿山甲"  :
                                        advInt == -1 ? "无" : "unknown(" + advInt + ")";
    }

    /**
     * Label for the "source" parameter. A self source is split into config advert, config splash,
     * or default when there is no config. The other platforms map by enum.
     */
    private String advTypeLabel(AdPlatform advType) {
        return advType == AdPlatform.self ? ("原生-" + (splashConfig != null ? (splashConfig.isAdvert() ? "配置广告" : "配置开屏") : "默认开屏")) :
                advType == AdPlatform.gdt ? "广点通" :
                        advType == AdPlatform.bai_du ? "百度" :
                                advType == AdPlatform.tt ? "穿山甲"  :
                                        advType == AdPlatform.none ? "无" :
                                                "unknown("+advType.name()+")";
    }

    /**
     * With no network, no SDK ad or splash image is loaded and the page leaves after a 1-second
     * countdown. Otherwise the task's onFinally always reaches showAdvert2, whether the image load
     * succeeded or not.
     */
    private void loadSplashAd() {
        boolean isAvailable = NetworkUtil.isAvailable(this);
        if (!isAvailable) {
            startCountdown(1);
        } else {
            new SplashBitmapTask() {
                @Override
                protected void onSuccess(Object _p) {
                    onBitmapLoaded((Bitmap) _p);
                }

                // On success the bitmap and the task's config are stored in the static fields that
                // showAdvert2 and GuideHandler read. On failure they keep whatever values they
                // already hold.
                protected void onBitmapLoaded(Bitmap bitmap) {
                    super.onSuccess(bitmap);
                    splashBitmap = bitmap;
                    splashConfig = getSplashConfig();
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    showAdvert2();
                }
            }.execute();
        }
    }

    /**
     * Returns a value from 1 to below inclusive, and 1 when below is 1 or less. randomBelow(100)
     * yields 1..100, so a weight of w out of 100 matches when the draw is at most w.
     */
    public static int randomBelow(int below) {
        if (below > 1) {
            return new Random().nextInt(below) + 1;
        } else {
            return 1;
        }
    }

    /**
     * Decides between the configured splash and an SDK ad. With no config the SDK weight is 100
     * and is always chosen. With getTmpTotal() = 30 the weight is 70, so draws 1..70 (70%) go to
     * the SDK. A total of 100 or more gives weight 0 and never picks the SDK.
     */
    private void showAdvert2() {
        int siWeight = 0;
        int showAdvertWeight = 100;
        if (splashConfig != null) {
            advType = AdPlatform.self;
            siWeight = splashConfig.getTmpTotal();
            showAdvertWeight = Math.max(0, 100 - splashConfig.getTmpTotal());
        }
        int randomNum = randomBelow(100);

        boolean needShowSDK = showAdvertWeight >= randomNum;

        AdPlacements adPlacements = AccountUtils.getAdPlacements();
        String aprS = "null";

        if (adPlacements != null) {
            aprS = GsonUtil.getGson().toJson(adPlacements);
        }

        Logger.e("GuideActivity", "showAdvert(1),si.weight=" + siWeight + "%,sdk.weight=" +
                showAdvertWeight + "%," + "showAdvertWeight=" + showAdvertWeight + "," +
                "randomNum=" + randomNum +
                ",needShowSDK=" + needShowSDK);
        Logger.e("GuideActivity", "showAdvert(2),apr=" + aprS);

        User user = AccountUtils.getUser();
        // SDK ads are tried only for users who are absent or have AndroidGoldNum of at most 1, the
        // same users getUserTypeParams labels 免费用户. They also need the weighted draw and the
        // global ad flag. Otherwise the empty branches leave advType as it was.
        boolean notBanned = user == null || user.getAndroidGoldNum() <= 1;
        if (!notBanned||!needShowSDK) {

        } else if (!FeatureFlags.adv_is_opened()) {

        } else {
            // The kai_pin slot's calc() picks the platform and position. Only gdt and tt start a
            // load. Any other pick falls through to the countdown branch below.
            if (adPlacements != null && adPlacements.getKaiPin() != null) {
                AdSlot2.AdSelection sel = adPlacements.getKaiPin().calc();
                AdItem advPos = sel.getAdvPos();
                advType = sel.getAdv_type();
                if (advType == AdPlatform.gdt) {
                    fetchGdtSplash(advPos.getAppId(), advPos.getAdId());
                } else if (advType == AdPlatform.tt) {
                    fetchTtSplash(advPos.getAppId(), advPos.getAdId());
                }
            }
        }

        Logger.e("GuideActivity", "showAdvert(3),adv.type=" + advType.name());

        // For gdt and tt the show report waits for the SDK callbacks, which know success or
        // failure. The self and fallback paths report at once as shown.
        boolean reportImmediately = true;

        if (advType != AdPlatform.gdt && advType != AdPlatform.tt) {
            // The self path needs splashConfig. The image is displayed through the handler, the ad
            // badge appears only for advert configs, and the countdown is the smaller of the
            // server duration and the config duration.
            if (advType == AdPlatform.self) {
                handler.sendEmptyMessage(GuideHandler.handler_see_self);
                advertFlagView.setVisibility(splashConfig.isAdvert() ? View.VISIBLE : View.GONE);
                int splashSeconds = getSplashSeconds();
                int splashConfigSeconds = (int) splashConfig.getDuration();
                startCountdown(Math.min(splashSeconds, splashConfigSeconds));
            } else {
                startCountdown(1);
            }
        } else {
            reportImmediately = false;
        }
        if (reportImmediately) {
            reportAdvertShow(advType, getSceneParams(), true);
        }
    }

    /**
     * Clamps the duration to 1..10, with 0 or less becoming 3. Example: min(5, 0) = 0 gives 3, and
     * 12 gives 10. The first tick comes 1 s later, so 3 means jumps at about 3 s.
     */
    private void startCountdown(int seconds) {
        if (seconds <= 0) seconds = 3;
        if (seconds > 10) seconds = 10;
        this.countdown.set(seconds);
        updateSkipText(false);
        handler.sendEmptyMessageDelayed(GuideHandler.handler_timer, 1000);
    }

    @Override
    protected void onDestroy() {
        // The destroyed flag must be set before the cleanup, so that handler messages already
        // queued do nothing. The ad handles are recycled and the static bitmap is recycled and
        // cleared, so the next launch loads a fresh one.
        super.onDestroy();
        Logger.e("GuideActivity", "onDestroy()");
        reportSplashTarget(AppConfig.STAT("开屏_退出"));
        this.destroyed = true;

        if (ttSplashAd != null) ttSplashAd.recycle();
        if (gdtSplashAd != null) gdtSplashAd.recycle();
        try {
            if (handler != null) {
                handler.removeMessages(GuideHandler.handler_count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (splashImage != null) {
                splashImage.setOnClickListener(null);
                splashImage.setImageBitmap(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        recycleBitmap(splashBitmap);
        splashBitmap = null;
    }

    /**
     * Skips null bitmaps and ones already recycled, and swallows exceptions, so it can be called
     * from both onDestroy and the handler without checks.
     */
    private void recycleBitmap(Bitmap bitmap) {
        try {
            if (null != bitmap && (!bitmap.isRecycled())) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the tt path only. The skip label is hidden when the source is gdt or none and shown
     * otherwise.
     */
    private void updateSkipVisibility() {
        if (timeFlagView != null) {
            if (advType == AdPlatform.gdt || advType == AdPlatform.none) {
                timeFlagView.setVisibility(View.GONE);
            } else {
                timeFlagView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The countdown is decremented only for timer ticks. The initial call from startCountdown
     * shows the full value, for example "3 s 跳过".
     */
    private void updateSkipText(boolean isCountDown) {
        if (this.timeFlagView != null) {
            if (isCountDown) {
                this.countdown.decrementAndGet();
            }
            this.timeFlagView.setText(String.format(Locale.getDefault(), "%d s 跳过", this.countdown.get()));
        }
    }

    private void setCanJump2(boolean canJump, String from) {
        Logger.e("GuideActivity", "setCanJump(),canJump=" + canJump + ",from=" + from);
        this.canJump = canJump;
    }

    private boolean canJump() {
        return this.canJump;
    }

    /**
     * Single exit point. Clearing canJump before navigating makes any later call a no-op,
     * including a watchdog tick, a delayed failure jump or MSG_JUMP. A background launch only
     * finishes, so the screen underneath shows again. A land-click jump from the background also
     * clears MainActivity's pending land.
     */
    private void jumpToNext(String from) {
        Logger.e("GuideActivity", "jumpAct(),self_canJump=" + canJump() + ",from=" + from);
        if (canJump()) {
            setCanJump2(false, from);
            boolean isPrefSelected = AccountUtils.isPreferenceSelected();
            if (getIntent().getBooleanExtra("isBackground",false)){
                if ("LAND_JUMP_CLICK".equalsIgnoreCase(from)) {
                    MainActivity.clearPending();
                }
                reportSplashTarget(AppConfig.STAT("进入前台_" + from));
            }else {
                if (isPrefSelected) {
                    reportSplashTarget(AppConfig.STAT("跳转至主页_" + from));
                    Intent intent = MainActivity.createIntent(this);
                    SupperActivity.putSourceExtras(intent, GuideActivity.class.getName(), getIntent());
                    SupperActivity.putPageHistory(intent, splashConfig != null ? GsonUtil.getGson().toJson(splashConfig) : null);
                    startActivity(intent);
                } else {
                    reportSplashTarget(AppConfig.STAT("跳转至偏好先择_B_" + from));
                    Intent intent = PreferenceChoiceActivityNew.createIntent(this, createSdkLogger());
                    SupperActivity.putSourceExtras(intent, GuideActivity.class.getName(), getIntent());
                    SupperActivity.putPageHistory(intent, splashConfig != null ? GsonUtil.getGson().toJson(splashConfig) : null);
                    startActivity(intent);
                }
            }
            finish();
        }
    }

    /**
     * Passed to PreferenceChoiceActivityNew, tagged with this class's name.
     */
    protected EventType createSdkLogger(){
        return new EventType(getClass().getName());
    }

    @Override
    public void onClick(View v) {
        // The skip label and the ad layout are tapped directly. Tapping the splash image follows
        // the config's land target, if it has one.
        if (v == this.timeFlagView) {

            handleSkip("onClick()");

        } else if (v == this.advertAllLayout) {

            try {
                if (gdtSplashAd != null) {
                    gdtSplashAd.bindView(advertView, advertObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (v == this.splashImage) {
            if (splashConfig != null) {
                LandInfo landInfo = splashConfig.getLand();
                if (landInfo != null) {
                    // Marks the land as coming from the splash, with the config's name. It also
                    // carries the config JSON and the page history, so MainActivity can attribute
                    // the visit.
                    landInfo.setSf(ErrorRecord.createTitleMap("028",
                            splashConfig.getName()));
                    Map<String, String> data = new HashMap<>();
                    data.put("_s_from_m_address_e_", AppPage.kai_pin.name());
                    data.put("KEY_FROM_URL_PARAMS", GsonUtil.getGson().toJson(splashConfig));
                    data.put("KEY_FROM_PAGE_HISTORY", SupperActivity.getPageHistory(getIntent(), null));
                    landInfo.setTempIntentData(data);
                    jumpToLand(landInfo);
                    // jumpToLand has already jumped and cleared canJump, so the jump this message
                    // triggers is ignored.
                    handler.sendEmptyMessage(SettingService.MSG_JUMP);

                    String splashID = splashConfig.getId();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Splash_Click", splashID);
                    AppUtils.trackEvent(this, "Splash_Click", map);
                    reportAdClick();
                }
            }
        }
    }

    /**
     * setFrom(2) tags the land origin. MainActivity holds it as pending so that it can open it
     * after the jump.
     */
    private void jumpToLand(LandInfo landInfo) {
        landInfo.setFrom(2);
        MainActivity.setPendingLand(landInfo);
        jumpToNext("LAND_JUMP_CLICK");
    }

    /**
     * Renders the loaded gdtSplashAd into advertContainer, sets the platform logo and title, and
     * picks the layout mode. It also starts the countdown. Any exception is swallowed, and then
     * only the watchdog ends the page.
     */
    private void showAdvertView(Map<String, Object> params) {
        try {
            if (gdtSplashAd != null) {

                advType = gdtSplashAd.getPlatform();

                reportAdvertShow(advType, params, true);
                AdPlatform platform = gdtSplashAd.getPlatform();
                AdInfo adInfo = gdtSplashAd.getInfo();

                if (lookMoreImage == null) {
                    lookMoreImage = (ImageView) findViewById(R.id.act_guide_advert_iv_look_more);
                }

                // For tt the whole ad layout and the "more" image are handed to the SDK as
                // clickable views. showAdvertLayout therefore attaches this activity's click
                // listener only for the other platforms.
                if (platform == AdPlatform.tt) {
                    List<View> views = new ArrayList<>();
                    views.add(advertAllLayout);
                    views.add(lookMoreImage);
                    adInfo.setViews(views);
                }

                advertView = gdtSplashAd.render(advertContainer, adInfo);
                advertObject = adInfo;
                advertContainer.addView(
                        advertView,
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                        )
                );
                gdtSplashAd.bindClick(advertView, adInfo);
                TextView titleTV = (TextView) findViewById(R.id.act_guide_advert_tv_title);


                // The title defaults to the image URL, but gdt uses the description. An empty
                // result falls back to a fixed network name for gdt, tt or bai_du.
                String title = adInfo.getImageUrl();

                ImageView ad_logo = (ImageView) findViewById(R.id.act_guide_advert_guan_gao_shang);

                if(platform == AdPlatform.gdt){
                    ad_logo.setImageResource(R.drawable.ad_logo_gdt_big);
                }else if(platform == AdPlatform.bai_du){
                    ad_logo.setImageResource(R.drawable.ad_logo_baidu_big);
                }else if(platform == AdPlatform.tt){
                    ad_logo.setImageResource(R.drawable.ad_logo_tt_big);
                }
                ad_logo.setVisibility(View.VISIBLE);

                if (platform == AdPlatform.gdt) {
                    title = adInfo.getDesc();
                }
                if (StringUtil.isEmpty(title)) {
                    if (platform == AdPlatform.gdt) {
                        title = "腾讯广告联盟";
                    } else if (platform == AdPlatform.tt) {
                        title = "今日头条";
                    } else if (platform == AdPlatform.bai_du) {
                        title = "百度广告联盟";
                    }
                }

                titleTV.setText(title);
                titleTV.setVisibility(View.VISIBLE);
                // AdInfo type 1 gives mode 1, which shows a download button, and an SDK click then
                // jumps at once. Any other type gives mode 0, a "more" button, and a click holds
                // the page until onResume.
                int layoutMode;
                if(adInfo.getType()==1){
                    layoutMode = 1;
                }else {
                    layoutMode = 0;
                }
                showAdvertLayout(layoutMode);

                startCountdown(getSplashSeconds());

                gdtContainer.setVisibility(View.VISIBLE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a view record and, only on the first call, sends the "screen_advertising_PV" event
     * with status 成功 or 失败. Later calls, such as a failure after a success, add records but no
     * second event. The source label comes from the field advType, not from adv_type.
     */
    private void reportAdvertShow(AdPlatform adv_type, Map<String, Object> params, boolean sus) {
        StatRecord record = StatRecord.getNewInstance();

        record.setPage(AppPage.kai_pin.name());
        record.setParentPage(null);
        record.setAction(ActionType.view.name());
        record.setTarget(AppPage.page_self.name());
        if (adv_type == AdPlatform.self && splashConfig != null) {
            record.addParamForAction("config", GsonUtil.getGson().toJson(splashConfig));
        }
        record.addParamForAction("source",  advTypeLabel(advType));
        record.addParamForAction(getSceneParams());
        record.addParamForAction("position", adv_type == AdPlatform.gdt ? "开屏_组装" : "开屏");
        // Extra parameters are copied after the scene and position, so a key repeated here is
        // added again on top of those.
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                record.addParamForAction(key, params.get(key));
            }
        }
        Logger.e("GuideActivity", "tj_page_view(),adv_type=" + adv_type.name() + ",suc=" + sus);

        if (statParams.size() == 0) {
            try {
                Map<String, Object> _params = getSceneParams();
                Set<String> keySet = _params.keySet();
                for (String key1 : keySet) {
                    Object value1 = _params.get(key1);
                    statParams.put(key1, value1.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            statParams.put("source",advTypeLabel(advType));
            statParams.put("status",sus?"成功":"失败");
            AppUtils.trackEvent(this, "screen_advertising_PV", statParams);
        }
        record.addParamForPage(getUserTypeParams());
        UploadManager.addToDB2(record);
    }

    /**
     * Reports the failure and, in debug builds, toasts the platform. It then leaves after 500 ms
     * rather than at once.
     */
    private void onAdFailed2(final Map<String, Object> params, String msg) {
        reportAdvertShow(advType, params, false);
        Logger.e("GuideActivity", "handOnAdFailed(),msg=" + msg);
        if (AppConfig.isDebugModel()) {
            if (advType != AdPlatform.none) {
                ToastUtil.show(this, advType.name() + "加载失败");
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                jumpToNext("handOnAdFailed()");
            }
        }, 500);
    }

    /**
     * Used only when a tt ad is shown.
     */
    private void setSkipBackground() {
        this.timeFlagView.setBackgroundResource(R.drawable.sh_guide_time_skip);
    }

    /**
     * Switches the badge and skip views to the gdt variants of the layout before loading. The load
     * and failure callbacks move to the UI thread before touching views.
     */
    private void fetchGdtSplash(String id, String pos) {
        Logger.e("GuideActivity", "fetchSplashAD()---load--->广点通广告");
        advertFlagView = (TextView) findViewById(R.id.act_guide_advert_flag_tv_gdt);
        timeFlagView = (TextView) findViewById(R.id.act_guide_time_flag_tv_gdt);
        timeFlagView.setOnClickListener(this);
        advertFlagView.setVisibility(View.INVISIBLE);
        this.gdtSplashAd = AdManager.loadDefaultAd(this,
                id, pos, new AdvertListener() {
                    @Override
                    public void onAdLoaded(Object o) {
                        reportSdkAdResultWithParams2("开屏_组装", true, AdPlatform.gdt, AppPage.kai_pin, getSceneParams(), getUserTypeParams());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAdvertView(getSceneParams());
                            }
                        });
                    }

                    @Override
                    public void onAdFailed(final String msg) {
                        reportSdkAdResultWithParams2("开屏_组装", false, AdPlatform.gdt, AppPage.kai_pin, getSceneParams(), getUserTypeParams());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onAdFailed2(getSceneParams(), msg);
                            }
                        });
                    }

                    @Override
                    public void onAdClicked(Object o) {


                        // An AdListResult whose data is a CountHolder with value 1 marks a click
                        // on the skip area. Any other click counts as an ad click.
                        boolean skip_action = false;

                        try {
                            if (o instanceof AdListResult) {
                                AdListResult adListResult = (AdListResult) o;
                                Object data = adListResult.getData();
                                if (data instanceof CountHolder) {
                                    CountHolder holder = (CountHolder) data;
                                    skip_action = holder.getValue() == 1;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Logger.e("GuideActivity", "onAdClick(),isSkip=" + skip_action);

                        // A real ad click either jumps at once (skipMode 1) or clears canJump. In
                        // the second case the countdown stops rescheduling, and jumpAfterGdtClick
                        // jumps on return because adClickCount is above 0.
                        if (skip_action) {
                            handleSkip("onAdClick()");
                        } else {
                            adClickCount++;
                            if(skipMode==1){
                                jumpToNext("onAdClick()");
                            }else {
                                setCanJump2(false, "onAdClick()");
                            }
                            reportAdClick();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        Logger.e("GuideActivity", "onADDismissed()");
                        adClickCount++;
                        jumpToNext("onAdDismissed()");
                    }
                });

    }

    /**
     * Scene label for every record: "后台进入前台" when "isBackground" is set, "启动APP" otherwise.
     */
    private String getLaunchScene(){
        return getIntent().getBooleanExtra("isBackground",false)?"后台进入前台":"启动APP";
    }

    /**
     * Called from onResume. It jumps only after a gdt ad click or close has raised adClickCount,
     * which is the user returning from the ad's target.
     */
    private void jumpAfterGdtClick() {
        if (advType == AdPlatform.gdt) {
            if (adClickCount > 0) {
                jumpToNext("gdt_13");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.e("GuideActivity", "onPause()");
        // Only the watchdog is paused, so time spent away does not use up its 15 ticks. The
        // handler_timer countdown keeps its own schedule.
        if (handler != null) {
            if (hasLaidOut) {
                handler.removeMessages(GuideHandler.handler_count);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null) {
            if (hasLaidOut) {
                handler.sendEmptyMessageDelayed(GuideHandler.handler_count, 1000);
            }
        }

        // canJump must be restored before the post-click checks below, because jumpToNext does
        // nothing while it is false.
        setCanJump2(true, "onResume()");

        onBaiduResume();

        jumpAfterGdtClick();

        jumpAfterTtClick();
    }

    /**
     * Queues a click record with the config JSON as page parameters. The
     * "screen_advertising_click" event is sent only after reportAdvertShow has filled statParams.
     */
    private void reportAdClick() {
        Logger.e("GuideActivity", "tj_for_advert_click(),adv_type=" + advType.name() + ",umeng_map.size()=" + statParams.size());
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(AppPage.kai_pin.name());
        record.setParentPage(null);
        if (splashConfig != null) {
            record.setPageParams(GsonUtil.getGson().toJson(splashConfig));
        }
        record.addParamForAction("source", advTypeLabel(advType));
        record.addParamForAction(getSceneParams());
        record.setAction(ActionType.click.name());
        record.setTarget(AppPage.page_self.name());
        record.addParamForPage(getUserTypeParams());
        UploadManager.addToDB2(record);
        if (statParams.size() > 0) {
            AppUtils.trackEvent(this, "screen_advertising_click", statParams);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back and home key events so that the splash cannot be left by key. It ends only
        // through jumpToNext.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions splits the result and calls onPermissionsGranted for the granted subset
        // and onPermissionsDenied for the denied subset, so a partial grant calls both.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // 7534 is the code showPermissionDeniedDialog uses for the app-details settings screen. On
        // return the launch goes on through proceedAfterPermissions.
        if (requestCode == 7534) {
            String[] _p_array = new String[pendingPermissions.size()];
            _p_array = pendingPermissions.toArray(_p_array);
            if (EasyPermissions.hasPermissions(this, _p_array)) {

            }
            Logger.e("GuideActivity", "onActivityResult()");
            proceedAfterPermissions();
        }
    }

    /**
     * Static list of the permissions still missing at the last request. requestPermissions fills
     * it and onActivityResult reads it.
     */
    private final static List<String> pendingPermissions = new ArrayList<>();

    public void requestPermissions() {
        // Two or more stored requests end the permission flow here and jump straight on, before
        // any splash layout exists.
        int permissionRequestCount = AccountUtils.getPermissionRequestCount();
        if(permissionRequestCount>=2){
            reportSplashTarget(AppConfig.STAT("权限超过最大申请次数"));
            jumpToNext("permission_17");
            Logger.e("GuideActivity", "startRequestPermission(),请求次数已超过最大限制,max_count=2,already_req_count="+permissionRequestCount);
            return;
        }
        pendingPermissions.clear();
        for (String perm : REQUIRED_PERMISSIONS) {
            if (!EasyPermissions.hasPermissions(this, perm)) {
                pendingPermissions.add(perm);
            }
        }
        // When everything is already granted, no prompt is shown and the launch goes on at once.
        int limitCount = pendingPermissions.size();
        if (limitCount == 0) {
            proceedAfterPermissions();
            return;
        }
        String[] _p_array = new String[limitCount];
        _p_array = pendingPermissions.toArray(_p_array);
        Logger.e("GuideActivity", "startRequestPermission(),第 " + AccountUtils.getPermissionRequestIndex() + " 次请求权限,arr=" + GsonUtil.getGson().toJson(_p_array));
        // The rationale lists only the missing permissions, from getPermissionNamesText. The
        // request is logged afterwards with the stored count.
        EasyPermissions.requestPermissions(this, permissionRationale + "\n" + getPermissionNamesText(this), R.string.perm_action_accept,
                R.string.perm_action_cancel, PERMISSION_REQUEST_CODE, _p_array);
        int val = AccountUtils.getPermissionRequestCount();
        UploadManager.addToDB2(buildActionRecord(ActionType.view, buildPermissionParams(pendingPermissions), AppPage.page_self.name(), "系统请求权限弹框-" + val));
    }

    /**
     * Serializes the list as JSON and strips the brackets. For example ["a","b"] becomes "a","b",
     * with the quotes kept.
     */
    private Map<String, String> buildPermissionParams(List<String> pendingPermissions1) {
        Map<String, String> params1 = new HashMap<>();
        String json = GsonUtil.getGson().toJson(pendingPermissions1).replace("[", "")
                .replace("]", "");
        params1.put("permissions", json);
        return params1;
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger.e("GuideActivity", "onPermissionsGranted(),perms=" + GsonUtil.getGson().toJson(perms));
        int val = AccountUtils.getPermissionRequestCount();
        UploadManager.addToDB2(buildActionRecord(ActionType.click, buildPermissionParams(perms), "允许_button", "系统请求权限弹框-" + val));
        boolean hasAccess = EasyPermissions
                .hasPermissions(this, REQUIRED_PERMISSIONS);
        // Only a full grant goes on here. After a partial grant the denied callback decides.
        if (hasAccess) {
            proceedAfterPermissions();
        }
        // Device-id loading depends only on READ_PHONE_STATE, so it runs even when other
        // permissions are still missing.
        boolean hasDeviceIdPermission = EasyPermissions
                .hasPermissions(this, Manifest.permission.READ_PHONE_STATE);
        if (hasDeviceIdPermission) {
            DeviceIdUtil.load();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger.e("GuideActivity", "onPermissionsDenied(),perms=" + GsonUtil.getGson().toJson(perms));
        // Denials from other request codes, and any denial once the count reaches 2, skip to
        // proceedAfterPermissions. Below 2, a "never ask again" denial opens the settings dialog
        // and any other denial asks again.
        boolean isOld = PERMISSION_REQUEST_CODE == requestCode;
        if (isOld) {
            int val = AccountUtils.getPermissionRequestCount();
            UploadManager.addToDB2(buildActionRecord(ActionType.click, buildPermissionParams(perms), "拒绝_button", "系统请求权限弹框-" + val));

            boolean isLast = val >= 2;
            if (!isLast) {
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    showPermissionDeniedDialog();
                } else {
                    requestPermissions();
                }
                return;
            }
        }
        proceedAfterPermissions();
    }

    /**
     * Numbers only the permissions still missing, in REQUIRED_PERMISSIONS order. With phone and
     * location missing it gives "（1）电话权限\n（2）定位权限". The result is empty when all are granted.
     */
    public static String getPermissionNamesText(Context ctx) {
        Map<String, String> permissionNamesMap = new HashMap<>();
        permissionNamesMap.put(Manifest.permission.READ_PHONE_STATE, "电话权限");
        permissionNamesMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "SD卡存储权限");
        permissionNamesMap.put(Manifest.permission.ACCESS_FINE_LOCATION, "定位权限");
        int index = 0;
        StringBuilder builder = new StringBuilder();
        for (String perm : REQUIRED_PERMISSIONS) {
            if (!EasyPermissions.hasPermissions(ctx, perm)) {
                if (index > 0) builder.append("\n");
                index++;
                builder.append("（" + index + "）" + permissionNamesMap.get(perm));
            }
        }
        return builder.toString();
    }

    /**
     * The first-time explanation. Dismissing the dialog is what starts the system request, and the
     * confirm click is reported afterwards.
     */
    private void showPermissionExplain() {
        reportSplashTarget(AppConfig.STAT("弹出权限说明弹窗"));
        UploadManager.addToDB2(buildActionRecord(ActionType.view, null, "页面", "权限说明弹窗").addParamForPage("frequency", "第1次"));
        SupperActivity.showDialog(this, new OnDialogCloseListener() {
            @Override
            public void onDismiss(Context dialogContext, Bundle resultData) {
                requestPermissions();
                UploadManager.addToDB2(buildActionRecord(ActionType.click, null, "确定_button", "权限说明弹窗").addParamForPage("frequency", "第1次"));
            }
        }, null);
    }

    /**
     * Shown after a "never ask again" denial. The dialog cannot be cancelled, and dismissing it
     * opens this app's settings page with request code 7534, which onActivityResult handles.
     */
    private void showPermissionDeniedDialog() {
        reportSplashTarget(AppConfig.STAT("拒绝授权并不再提示"));
        String arr = getPermissionNamesText(this);
        SupperActivity.showMessageDialog(this, permissionRationale, arr,
                "确定", new OnDialogCloseListener() {
                    @Override
                    public void onDismiss(Context dialogContext, Bundle resultData) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 7534);
                    }
                }, null).setCancelable(false);

    }

    /**
     * The page argument becomes the record's page, a non-null obj is stored as action parameters
     * in JSON, and scene and user type are always added.
     */
    private StatRecord buildActionRecord(ActionType action_type, Object obj, String target, String page) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(page);
        record.setParentPage(null);
        record.setAction(action_type.name());
        if (obj != null) {
            record.setActionParams(GsonUtil.getGson().toJson(obj));
        }
        record.addParamForAction(getSceneParams());
        record.addParamForPage(getUserTypeParams());
        record.setTarget(target);
        return record;
    }

    private int baiduResumeCount = 0;

    /**
     * Like the gdt and tt checks, this jumps on resume only when advType is bai_du and
     * baiduResumeCount is above 0.
     */
    private void onBaiduResume() {
        if (advType == AdPlatform.bai_du) {
            Logger.e("GuideActivity", "onResume_for_baidu()");
            if (baiduResumeCount > 0) {
                jumpToNext("bd_11");
            }
        }
    }

    /**
     * The jump comes before the record is built. The record is queued even if canJump was false
     * and the jump did nothing.
     */
    private void handleSkip(String from) {
        Logger.e("GuideActivity", "handOnSkip()_跳过,from=" + from);
        jumpToNext("skip_5");

        StatRecord record = StatRecord.getNewInstance();
        record.setPage(AppPage.kai_pin.name());
        record.setAction(ActionType.click.name());
        record.setTarget("跳过_button");
        if (splashConfig != null && advType == AdPlatform.self) {
            record.addParamForAction("config", GsonUtil.getGson().toJson(splashConfig));
        }
        record.addParamForAction("source", advTypeLabel(advType));
        record.addParamForAction(getSceneParams());
        record.addParamForPage(getUserTypeParams());
        UploadManager.addToDB2(record);
    }

    /**
     * These three static reporters record the outcome of an SDK ad fetch with position, status and
     * source name. The Params variant adds string action parameters. Params2 adds object action
     * parameters and puts a second map into page parameters.
     */
    public static void reportSdkAdResult(String position, boolean sus, AdPlatform adPlatform, AppPage page) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(page.name());
        record.setAction(ActionType.view.name());
        record.setTarget("拉取SDK广告");
        record.addParamForAction("position", position);
        record.addParamForAction("status", sus ? "成功" : "失败");
        record.addParamForAction("source", advTypeName(adPlatform));
        UploadManager.addToDB2(record);
    }

    public static void reportSdkAdResultWithParams(String position, boolean sus, AdPlatform adPlatform, AppPage page, Map<String, String> params) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(page.name());
        record.setAction(ActionType.view.name());
        record.setTarget("拉取SDK广告");
        record.addParamForAction("position", position);
        record.addParamForAction("status", sus ? "成功" : "失败");
        record.addParamForAction("source", advTypeName(adPlatform));
        if (params != null && params.size() > 0) {
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                record.addParamForAction(key, params.get(key));
            }
        }
        UploadManager.addToDB2(record);
    }

    public static void reportSdkAdResultWithParams2(String position, boolean sus, AdPlatform adPlatform, AppPage page, Map<String, Object> params, Map<String, Object> params2) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(page.name());
        record.setAction(ActionType.view.name());
        record.setTarget("拉取SDK广告");
        record.addParamForAction("position", position);
        record.addParamForAction("status", sus ? "成功" : "失败");
        record.addParamForAction("source", advTypeName(adPlatform));
        if (params != null && params.size() > 0) {
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                record.addParamForAction(key, params.get(key));
            }
        }
        if (params2 != null && params2.size() > 0) {
            Set<String> keySet = params2.keySet();
            for (String key : keySet) {
                record.addParamForPage(key, params2.get(key));
            }
        }
        UploadManager.addToDB2(record);
    }

    /**
     * "type" is 付费用户 only when a user exists with AndroidGoldNum above 1, and 免费用户 otherwise,
     * including when there is no user.
     */
    private Map<String, Object> getUserTypeParams() {
        Map<String, Object> params = new HashMap<>();
        User user = AccountUtils.getUser();
        boolean isPayUser = user != null && user.getAndroidGoldNum() > 1;
        String type1 = isPayUser ? "付费用户" : "免费用户";
        params.put("type", type1);
        return params;
    }

    /**
     * A fresh map on each call, so callers can add to it without affecting others.
     */
    private Map<String, Object> getSceneParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("scene", getLaunchScene());
        return params;
    }

    /**
     * Without a secondary factory no tt ad can be built, and the page leaves after a 1-second
     * countdown. Otherwise a banner ad is created into ttContainer and bound to the listener
     * below.
     */
    private void fetchTtSplash(String id, String pos) {
        Logger.e("GuideActivity", "fetchSplashByTT()---load--->头条");
        if (ttContainer == null) {
            ttContainer = (LinearLayout) findViewById(R.id.act_guide_advert_container_tt);
        }
        AdFactory factory = AdManager.getSecondaryFactory();
        if (factory == null) {
            reportSplashTarget("不支持广告_" + advType.name());
            startCountdown(1);
        } else {
            ttSplashAd = AdBinder.create().bindListener(factory.createBannerAd(this, id, pos, ttContainer), new AdvertListener() {
                @Override
                public void onAdLoaded(Object o) {
                    Logger.e("GuideActivity", "onADPresent()");
                    reportSdkAdResultWithParams2("开屏", true, AdPlatform.tt, AppPage.kai_pin, getSceneParams(), getUserTypeParams());
                    reportAdvertShow(AdPlatform.tt, getSceneParams(), true);
                    // On a tt load the skip background, the server duration and the skip
                    // visibility are applied in this order. updateSkipVisibility shows the label
                    // because advType is tt.
                    setSkipBackground();
                    int duration = getSplashSeconds();
                    startCountdown(duration);
                    updateSkipVisibility();
                }

                @Override
                public void onAdFailed(final String msg) {
                    if (AppConfig.isDebugModel()) {
                        ToastUtil.show(SupperApplication.getInstance(), "头条广告-加载失败");
                    }
                    reportSdkAdResultWithParams2("开屏", false, AdPlatform.tt, AppPage.kai_pin, getSceneParams(), getUserTypeParams());
                    reportAdvertShow(AdPlatform.tt, getSceneParams(), false);
                    Logger.e("GuideActivity", "onAdFailed()," + msg);
                    // A tt failure waits 2000 ms before jumping, longer than the 500 ms gdt
                    // failure path.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            jumpToNext("tt_6");
                        }
                    }, 2000);
                }

                @Override
                public void onAdClicked(Object o) {
                    Logger.e("GuideActivity", "onADClicked()");
                    ttClickCount++;
                    boolean skip_action = false;
                    // String data equal to "1" marks a skip click. That path forces canJump true
                    // and jumps right away. Any other click clears canJump and leaves ttClickCount
                    // above 0, so jumpAfterTtClick jumps on the next onResume.
                    if (o instanceof AdListResult) {
                        AdListResult _p = (AdListResult) o;
                        Object ext = _p.getData();
                        try {
                            if (ext instanceof String) {
                                skip_action = "1".equals(ext.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (skip_action) {
                        setCanJump2(true, "tt_onADClicked()");
                        jumpToNext("tt_13");
                    } else {
                        Logger.e("GuideActivity", "tt_onADClicked()");
                        ttClickCount++;
                        setCanJump2(false, "tt_onADClicked()");
                    }
                    reportAdClick();
                }

                @Override
                public void onAdClosed() {
                    Logger.e("GuideActivity", "onADDismissed()");
                    ttClickCount++;
                    jumpToNext("tt_12");
                }

            });
        }
    }

    private int ttClickCount = 0;

    /**
     * Called from onResume. It jumps once the user returns after a tt click or close has raised
     * ttClickCount.
     */
    private void jumpAfterTtClick() {
        if (advType == AdPlatform.tt) {
            if (ttClickCount > 0) {
                jumpToNext("tt_14");
            }
        }
    }

    /**
     * Splash length in seconds from the upload config's getA27a(), clamped to 1..10. For example 0
     * becomes 1 and 15 becomes 10. It falls back to 5 when the config is missing or reading it
     * throws.
     */
    private int getSplashSeconds() {
        int duration = 5;

        UploadConfig uploadConfig = null;

        try {
            uploadConfig = AccountUtils.getUploadConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (uploadConfig != null) {
            int seconds = uploadConfig.getA27a();
            if (seconds > 10) seconds = 10;
            if (seconds <= 0) seconds = 1;
            duration = seconds;
        } else {
            duration = 5;
        }
        return duration;
    }

    /**
     * Set by showAdvertLayout from the AdInfo type. A value of 1 makes a gdt ad click jump
     * immediately instead of waiting for onResume.
     */
    private int skipMode = 0;

    /**
     * Stores the click mode, shows the skip label and picks one of three title, background and
     * button sets. Only tapping the layout itself runs this activity's click listener, and the
     * layout fades in over 500 ms.
     */
    private void showAdvertLayout(int mode) {
        skipMode = mode;
        if (timeFlagView != null) {
            timeFlagView.setVisibility(View.VISIBLE);
        }

        int titleResID = R.drawable.adv_guide_title_1;

        int defWeight = 3;

        int backgroundResID = R.drawable.adv_guide_bg_1;

        int moreBgResID = R.drawable.sh_guide_for_adv_btn_1;

        // picks one of the three layout styles at random
        int defType = new Random().nextInt(defWeight) + 1;


        // Requires lookMoreImage to be set, which showAdvertView does before calling this. Its
        // parent must be a LinearLayout.
        LinearLayout linearLayout = (LinearLayout) lookMoreImage.getParent();
        ImageView titleImageView =  (ImageView) findViewById(R.id.act_guide_advert_iv_title);
        if (defType == 1) {
            titleImageView.setImageResource(titleResID);
            advertAllLayout.setBackgroundResource(backgroundResID);
            linearLayout.setBackgroundResource(moreBgResID);
        } else if (defType == 2) {
            titleResID = R.drawable.adv_guide_title_2;
            backgroundResID = R.drawable.adv_guide_bg_2;
            moreBgResID = R.drawable.sh_guide_for_adv_btn_2;
            titleImageView.setImageResource(titleResID);
            advertAllLayout.setBackgroundResource(backgroundResID);
            linearLayout.setBackgroundResource(moreBgResID);
        } else if (defType == 3) {
            titleResID = R.drawable.adv_guide_title_3;
            backgroundResID = R.drawable.adv_guide_bg_3;
            moreBgResID = R.drawable.sh_guide_for_adv_btn_3;
            titleImageView.setImageResource(titleResID);
            advertAllLayout.setBackgroundResource(backgroundResID);
            linearLayout.setBackgroundResource(moreBgResID);
        }

        if (gdtSplashAd != null && gdtSplashAd.getPlatform() != AdPlatform.tt) {
            advertAllLayout.setOnClickListener(this);
        }

        if (mode == 0) {
            this.lookMoreImage.setImageResource(R.drawable.adv_guide_btn_more);
        } else {
            this.lookMoreImage.setImageResource(R.drawable.adv_guide_btn_download);
        }
        AnimationUtil.animate(this.advertAllLayout, (Animator.AnimatorListener) null, 500);
        this.advertAllLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Static, and holds the activity only through a WeakReference, so delayed messages do not keep
     * a finished activity alive. Messages arriving after collection or after onDestroy are
     * dropped.
     */
    private static class GuideHandler extends Handler {

        // total elapsed-time ticks; forces a jump once the limit is reached
        private static final int handler_count = 65539;

        // shows the configured splash image
        private static final int handler_see_self = 4095;

        // skip-button countdown ticks
        private static final int handler_timer = 65522;

        private WeakReference<GuideActivity> activityRef = null;

        public GuideHandler(GuideActivity act) {
            this.activityRef = new WeakReference<GuideActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GuideActivity act = this.activityRef.get();
            if (act == null || act.destroyed) {
                return;
            }
            try {
                // Clearing queued copies of the same message first means that a re-post from
                // onResume plus a self re-post cannot make two chains of ticks run at once.
                removeMessages(msg.what);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Watchdog. On the 15th tick it sets canJump again, so the page leaves even when an ad
            // click blocked it. Otherwise it reschedules 1 s later.
            if (msg.what == handler_count) {
                act.handleCount.incrementAndGet();
                int maxCount = 15;
                if (act.handleCount.get() >= maxCount) {
                    act.setCanJump2(true, "handleMessage()");
                    act.jumpToNext("handleMessage_16");
                } else {
                    if (!act.destroyed) {
                        sendEmptyMessageDelayed(msg.what, 1000);
                    }
                }
            } else if (msg.what == SettingService.MSG_JUMP) {
                act.jumpToNext("handleMessage_7");
            } else if (msg.what == handler_see_self) {
                // Shows the static bitmap if one loaded, and animates the image view in either
                // case. If the view is gone the bitmap is recycled here instead.
                if (!act.destroyed && act.splashImage != null) {
                    if (splashBitmap != null) {
                        act.splashImage.setImageBitmap(splashBitmap);
                        AnimationUtil.animate((View) act.splashImage, (Animator.AnimatorListener) null, 500);
                    } else {
                        AnimationUtil.animate((View) act.splashImage, (Animator.AnimatorListener) null, 500);
                    }
                } else {
                    act.recycleBitmap(splashBitmap);
                    splashBitmap = null;
                }
            } else if (msg.what == handler_timer) {
                // The countdown advances only while jumping is allowed. After an ad click clears
                // canJump the chain stops, and the watchdog or an onResume check ends the page.
                // For example, a countdown of 3 jumps on the tick where the value reaches 0.
                if (act.canJump()) {
                    act.updateSkipText(true);
                    if (act.countdown.get() <= 0) {
                        act.jumpToNext("handleMessage_8");
                    } else {
                        sendEmptyMessageDelayed(msg.what, 1000);
                    }
                }
            }
        }
    }

    /**
     * Static so that other screens can record how the app was started. The optional page
     * parameters are serialized to JSON, and a failure to serialize still queues the record
     * without them.
     */
    public static void reportSplashStat(String target, Object pageParams){
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(AppPage.qi_dong_fang_shi.name());
        record.setTarget(target);
        record.setAction(ActionType.click.name());
        if(pageParams != null){
            try {
                record.setPageParams(GsonUtil.getGson().toJson(pageParams));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        UploadManager.addToDB2(record);
    }

}
