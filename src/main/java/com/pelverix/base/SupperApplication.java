/*
 * Boots the app process and holds process-wide state that other classes read through static
 * getters. In attachBaseContext it prepares account storage, the plugin framework and multidex. In
 * onCreate it works out whether this is the main process. Only the main process loads an optional
 * runtime config class, resolves the channel, starts the share, analytics and ad SDKs, queues
 * config tasks and records launch stats. Every process registers push and a hobby-change receiver.
 * Screen metrics and the runtime config sit behind configLock and are filled lazily from the
 * instance set in onCreate. A push registration success starts a background device-token upload
 * serialized on uploadLock.
 */
package com.pelverix.base;

import common.ClipboardUtil;
import common.DensityUtil;
import common.GsonUtil;
import common.StringUtil;
import common.ToastUtil;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.view.Display;
import android.view.LayoutInflater;

import api.DeviceTokenUploader;

import app.data.model.ErrorRecord;
import app.data.model.UploadManager;

import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;

import runtime.AppTypeProvider;

import theme.ThemeManager;

import cn.smssdk.SMSSDK;

import com.appannie.tbird.TweetyBirdService;
import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.Logger;
import com.core.sdk.task.TaskService;
import common.DateUtil;
import com.pelverix.R;
import com.pelverix.activity.GuideActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.ReadingHelper;
import com.pelverix.im.ImManager;
import com.pelverix.model.AppConfig;
import com.pelverix.model.LandInfo;
import com.pelverix.model.LauncherPage;
import com.pelverix.model.PageRegistry;
import com.pelverix.model.PushPayload;
import com.pelverix.model.ReadLogSender;
import com.pelverix.model.ReadParams;
import com.pelverix.model.ReadingPosition;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.DeviceInfoTask;
import com.pelverix.task.conf.ClipboardShiTuTask;
import com.pelverix.task.conf.ConfigTask;
import com.pelverix.task.conf.FeedbackConfigTask;
import com.pelverix.task.conf.DeviceConfigTask;
import com.pelverix.task.conf.InitImageLoaderTask;
import com.pelverix.task.conf.StatConfigTask;
import com.pelverix.task.conf.TaskRunner;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.ActivityTracker;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.AppUtils;
import com.pelverix.util.ChannelReader;
import com.pelverix.util.SplashLaunchManager;
import com.pelverix.widget.jf.LayoutFactory;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.RePluginConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.ads.mediation.AdFactory;
import com.ads.mediation.AdManager;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class SupperApplication extends BaseApplication {

    public static volatile String cachedValue;

    public static final AtomicInteger sharedCounter = new AtomicInteger(0);

    private AccountManager localAccountManager = null;

    /**
     * Null until initRunTimeConfig loads the optional implementation class or a caller sets it; it
     * is read and written only while holding configLock.
     */
    private static volatile AppTypeProvider runTimeConfig;

    /**
     * Last fallback in initChannel, used only when the saved channel, packed params, runtime
     * config, channel file and manifest meta-data are all empty.
     */
    private static String defaultChannel="aireader_qq";

    private static final String TAG=SupperApplication.class.getSimpleName();

    /**
     * Starts at 36 and is replaced by computeBarHeight, which scales it to the screen width, in
     * the main process only.
     */
    private static int titleBarSize = 36;

    /**
     * Guards runTimeConfig and the screen metrics. The getters call initScreenMetrics while
     * holding it; that works because Java monitors are reentrant.
     */
    private static final Object configLock = new Object();

    /**
     * Zero means not measured yet; getScreenWidth and getScreenHeight trigger a measurement when
     * they see a value of zero or less.
     */
    private static volatile int screenWidth=0;

    private static volatile int screenHeight=0;

    /**
     * Set only by initScreenMetrics. Unlike the width and height getters, its getter never
     * triggers a measurement, so it reads 0 until something else has measured.
     */
    private static volatile int navigationBarHeight =0;

    // 0 = not yet checked, 1 = has navigation bar, -1 = none
    private static final AtomicInteger navBarState=new AtomicInteger(0);

    /**
     * Returns 36 until computeBarHeight has run during main-process startup.
     */
    public static int getBarHeight(){
        return titleBarSize;
    }

    public static AppTypeProvider getRunTimeConfig(){
        AppTypeProvider result=null;
        synchronized (configLock){
            result=runTimeConfig;
        }
        return result;
    }

    public static void setRunTimeConfig(AppTypeProvider config){
        synchronized (configLock){
            runTimeConfig=config;
        }
    }

    /**
     * Measures lazily through the application instance, so it depends on getInstance having been
     * set in onCreate.
     */
    public static int getScreenWidth(){
        int width = 0;
        synchronized (configLock){
            if(screenWidth<=0){
                initScreenMetrics(getInstance());
            }
            width=screenWidth;
        }
        return width;
    }

    public static int getScreenHeight(){
        int height = 0;
        synchronized (configLock){
            if(screenHeight<=0){
                initScreenMetrics(getInstance());
            }
            height=screenHeight;
        }
        return height;
    }

    public static  int getNavigationBarHeight(){
        return navigationBarHeight;
    }

    /**
     * Caches the DensityUtil answer as 1 or -1, so later calls skip the query and return the
     * cached result.
     */
    public static boolean hasNavigationBar(){
        if(navBarState.get()==0){
            boolean hasNavBar=DensityUtil.hasNavBar(getInstance());
            navBarState.set(hasNavBar?1:-1);
        }
        return navBarState.get()==1;
    }

    /**
     * The width comes straight from Display. The height starts at Display.getHeight and is then
     * replaced by the full physical height including system bars. On API 14–16 it calls the hidden
     * getRawHeight, and on 17+ it calls getRealSize, both through reflection. If reflection fails,
     * the getHeight value stays. Below API 14 no reflection runs.
     */
    public static void initScreenMetrics(Context context){
        synchronized (configLock){
            Display display = DensityUtil.getDisplay(context);
            screenWidth = display.getWidth();
            int realHeight=display.getHeight();
            if (Build.VERSION.SDK_INT >= 14&&Build.VERSION.SDK_INT<17) {
                try {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    realHeight = (Integer) mGetRawH.invoke(display);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (Build.VERSION.SDK_INT >= 17) {
                try {
                    Point size = new Point();
                    Method mGetRealSize = Display.class.getMethod("getRealSize",Point.class);
                    mGetRealSize.setAccessible(true);
                    mGetRealSize.invoke(display, size);
                    realHeight = size.y;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The navigation bar height is stored alongside, so all metrics come from one
            // measurement made under the lock.
            navigationBarHeight=DensityUtil.getNavigationBarHeight(context);
            screenHeight=realHeight;
        }
    }

    /**
     * Returns false for every context; the argument is not read.
     */
    public static boolean isLowEndDevice(Context context){
        return false;
    }

    /**
     * Always stored lowercased by setChannelId; null until initChannel or an outside caller sets
     * it.
     */
    private static String channelId=null;

    public static void setChannelId(String channel_id) {
        channelId = StringUtil.toLowerCase(channel_id);
    }

    public final static Object syncLock=new Object();

    /**
     * Assigned in onCreate after super.onCreate and RePlugin setup; static getters that use it see
     * null before that point.
     */
    private static volatile SupperApplication instance = null;

    public static SupperApplication getInstance() {
        return instance;
    }

    private static volatile boolean shareSdkInited=false;

    /**
     * The flag is set only on success, so a failed init is retried on the next call, and each
     * failure records "1" through AccountUtils.
     */
    public static void initShareSdk(Context context){
        if(!shareSdkInited){
            try{
                SMSSDK.initSDK(context, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
                shareSdkInited=true;
            }catch (Throwable e){
                shareSdkInited=false;
                Logger.e(TAG,"ShareSDK Init Exception:",e);
                AccountUtils.setShareSdkFailed("1");
            }
        }
    }

    private static volatile AccountManager accountManager=null;
    /**
     * Lazily created from the application instance; initThirdParty also assigns it directly during
     * main-process startup.
     */
    public static AccountManager getAccountManager(){
        if(accountManager==null){
            accountManager=AccountManager.get(instance);
        }
        return accountManager;
    }

    /**
     * Returns true when the sensor service is unavailable. It returns false when no light sensor
     * is found to be missing, including when getDefaultSensor throws, because missing keeps its
     * default of false.
     */
    private static Boolean detectLightSensorMissing(Context context) {
        SensorManager sensorManager = null;
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sensorManager == null) {
            return true;
        } else {
            boolean missing = false;
            try {
                missing = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) == null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return missing;
        }
    }

    /**
     * Defaults to false and is written once, at the start of onCreate.
     */
    private static final AtomicBoolean lightSensorMissing = new AtomicBoolean(false);

    public static boolean isLightSensorMissing() {
        return lightSensorMissing.get();
    }

    /**
     * Matches this process's pid against the running processes. If none matches or the lookup
     * throws, it falls back to ApplicationInfo.processName, the application's default process
     * name, which makes the caller treat the process as the main one.
     */
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getApplicationInfo().processName;
    }

    @Override
    public void onCreate() {
        // Start timestamp for the startup duration logged at the end of onCreate.
        long st=System.currentTimeMillis();
        super.onCreate();
        try {
            // Runs before instance is assigned, so it takes this explicitly rather than using
            // getInstance.
            lightSensorMissing.set(detectLightSensorMissing(this));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        PageRegistry.getInstance().put(AppPage.launcher,LauncherPage.getNewInstance());
        RePlugin.App.onCreate();
        // Static getters that depend on the instance work only from here on.
        instance=this;
        Logger.setDebug(AppConfig.isDebugModel());
        boolean isMainProcess = false;

        String processName = getCurrentProcessName();

        // An empty process name is treated as the main process, so startup work is not skipped
        // when the name can't be found.
        if (StringUtil.isEmpty(processName) || getPackageName().equalsIgnoreCase(processName)) {
            isMainProcess = true;
        }

        Logger.e("UMLog", "processName=" + processName + ",isMainProcess=" + isMainProcess);

        if (isMainProcess) {
            boolean isUserFirstOpen = AccountUtils.isFirstOpen();
            boolean newUSer=AccountUtils.isNewUser();
            try {
                // The runtime config must be loaded before initThirdParty, because initChannel
                // asks it for a channel. If initThirdParty throws midway, its remaining setup is
                // skipped, but the launch stat below is still recorded.
                initRunTimeConfig();
                initThirdParty(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(newUSer){
             // The first-open flag is appended to the stat label, so a new user produces a label
             // ending in "_true" or "_false".
             recordPageStat(AppPage.launcher.name(), AppConfig.STAT("启动_新用户_首次_"+isUserFirstOpen));
            }
            else{
                recordPageStat(AppPage.launcher.name(), AppConfig.STAT("启动"));
            }
            registerActivityLifecycleCallbacks(ActivityTracker.getInstance().getCallbacks());
        }

        if (isMainProcess) {
            // a26 is in seconds and becomes the splash delay in milliseconds; for example, 3 gives
            // 3000.
            int a26=AccountUtils.getUploadConfig().getA26();
            updateDailyStat();
            registerActivityLifecycleCallbacks(SplashLaunchManager.getInstance().setDelay((a26)*1000).getLifecycleCallbacks());
            SplashLaunchManager.getInstance().setBackgroundListener(new BackgroundStatListener());
        }

        // Push registration and the hobby receiver run in every process, not only the main one.
        registerPush();
        registerHobbyReceiver();

        Logger.e(TAG, "processName=" + processName+",usedTime="+(System.currentTimeMillis()-st));
    }

    /**
     * The read log is sent first. If it throws, the stat-record flush is skipped for this call.
     */
    public static void submitReadStats(){
        try {
            ReadLogSender.sendReadLog2();
            UploadManager.submitForStatRecord();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a "view" record for the page and target and queues it through addToDB2; any failure
     * is swallowed so stat logging never breaks the caller.
     */
    public static void recordPageStat(String currentPage,String target){
        try {
            StatRecord statRecord = StatRecord.getNewInstance();
            statRecord.setPage(currentPage);
            statRecord.setAction(ActionType.view.name());
            statRecord.setTarget(target);
            UploadManager.addToDB2(statRecord);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resolves the channel on first use through initChannel, then returns it lowercased.
     */
    public static String getChannelId() {
        if(StringUtil.isEmpty(channelId)){
            initChannel(instance);
        }
        return StringUtil.toLowerCase(channelId);
    }

    /**
     * Each service is started in its own try, so a failure starting the first does not stop the
     * second.
     */
    private void startBackgroundServices(){
        try {
            startService(new Intent(this, SettingService.class));
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            startService(new Intent(this, TaskService.class));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string rather than null when no user is logged in.
     */
    public static String getLoginUserId(){
        User user=AccountUtils.getUser();
        return user!=null?user.getUserID():"";
    }

    @Override
    protected boolean isRecordErrLog() {
        return true;
    }

    /**
     * Works in two phases. First it reads packed ReadParams to get a channel candidate. When their
     * book is not marked opened, it saves a hobby id of 1, 2, 3 or 22 and queues a pending reading
     * position for MainActivity. Second, a saved channel wins outright. Otherwise the candidates
     * are tried in order: packed channel, runtime config, the channel file (release builds only),
     * UMENG_CHANNEL meta-data, then defaultChannel. The result is saved and then set.
     */
    private static void initChannel(Context context){
        String umengChannel = null;
        try {
            ReadParams rp = ChannelReader.readParams(context);
            if (rp != null) {
                umengChannel = rp.getChannel();
            }
            try {
                if (rp != null) {
                    if (!ReadingPosition.isOpened(rp.getBookId())) {
                        int hobbyId = rp.getHobbyId();
                        if (hobbyId == 1 || hobbyId == 2 || hobbyId == 3 || hobbyId==22) {
                            AccountUtils.setHobbyChosen(true, "initUmengChannelId");
                            AccountUtils.saveHobbyId(hobbyId);
                        }
                        String bookId = rp.getBookId();
                        int chapter_index = rp.getChapterIndex();
                        // A reading position is queued only with a non-empty book id and a chapter
                        // index of zero or more; for example, chapter -1 queues nothing.
                        if (StringUtil.isNotEmpty(bookId) && chapter_index >= 0) {
                            MainActivity.setPendingReading(new ReadingPosition(bookId, chapter_index));
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String channel = AccountUtils.getSavedChannel();
            if (StringUtil.isNotEmpty(channel)) {
                // Because the resolved channel is saved below, a later launch returns it here and
                // skips every other source.
                setChannelId(StringUtil.toLowerCase(channel));
            } else {

                if (StringUtil.isNotEmpty(umengChannel)) {
                    channel = StringUtil.toLowerCase(umengChannel);
                } else if (getRunTimeConfig() != null) {
                    channel = getRunTimeConfig().getChannel(context);
                }
                // Debug builds skip ChannelReader.readChannel and go straight to manifest
                // meta-data.
                if (!AppConfig.isDebugModel()) {
                    if (StringUtil.isEmpty(channel)) {
                        channel = ChannelReader.readChannel(context);
                    }

                    if (StringUtil.isEmpty(channel))
                        channel = getMetaData(context, "UMENG_CHANNEL");
                } else {
                    if (StringUtil.isEmpty(channel))
                        channel = getMetaData(context, "UMENG_CHANNEL");
                }

                if (StringUtil.isEmpty(channel)) {
                    channel = defaultChannel;
                }

                // The channel is saved in its original case; setChannelId lowercases only the
                // in-memory copy. For example, meta-data "Store_A" is saved as "Store_A" and
                // exposed as "store_a".
                AccountUtils.saveChannel(channel);

                setChannelId(StringUtil.toLowerCase(channel));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Falls back to a built-in key when the manifest's UMENG_APPKEY is missing or empty.
     */
    private String getUmengAppKey(){
        String um_ak=null;
        try {
            um_ak=getMetaData(this,"UMENG_APPKEY");
        }catch (Exception e){
            e.printStackTrace();
        }
        return StringUtil.isEmpty(um_ak)?"YOUR_UMENG_APP_KEY":um_ak;
    }

    /**
     * Takes SECRET_VALUE from the manifest first. If that is empty, app types 0 and 9 get a
     * built-in value and every other type returns null.
     */
    private String getSecretValue(){
        String secret_value=null;
        try {
            secret_value=getMetaData(this,"SECRET_VALUE");
        }catch (Exception e){
            e.printStackTrace();
        }
        if(StringUtil.isEmpty(secret_value)){
            int appType=SettingService.getAppType();
            if(appType==0){
                secret_value="YOUR_UMENG_SECRET_APP_TYPE_0";
            }
            else if(appType==9){
                secret_value="YOUR_UMENG_SECRET_APP_TYPE_9";
            }
        }
        return secret_value;
    }

    /**
     * Returns null when the meta-data bundle or key is absent, or when any lookup throws, such as
     * when the package is not found.
     */
    public static String getMetaData(Context context, String key) {
        String value = null;
        ApplicationInfo appInfo = null;
        try {
            appInfo = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                value = appInfo.metaData.getString(key);
            }
            return value;
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * AccountUtils is initialised with the raw base context before super, so account storage is
     * ready at the earliest point. RePlugin is attached after super, once this object has its base
     * context. MultiDex is installed last.
     */
    @Override
    protected void attachBaseContext(Context base) {
        AccountUtils.init(base);
        super.attachBaseContext(base);
        RePlugin.App.attachBaseContext(this, createRePluginConfig());
        MultiDex.install(this);
    }

    /**
     * Builds the plugin framework config with signature verification off and with installation not
     * moving the source file.
     */
    protected RePluginConfig createRePluginConfig() {
        RePluginConfig c = new RePluginConfig();

        c.setVerifySign(false);

        c.setMoveFileWhenInstalling(false);
        return c;
    }

    private static boolean flag=false;

    public static boolean getFlag(){
        return flag;
    }

    public static void setFlag(boolean flag_) {
        flag = flag_;
    }

    /**
     * Main-process SDK setup. The Umeng key is computed once and reused for both sharing and
     * UMConfigure. initChannel must run before getChannelId and UMConfigure.init so the analytics
     * channel is resolved. computeBarHeight triggers the first screen measurement. Each ad factory
     * is initialised in its own try, so one failing SDK does not block the others.
     */
    private void initThirdParty(final Context context){

        try {
            TweetyBirdService.start(context);
        }catch (Exception e){
            e.printStackTrace();
        }

        PlatformConfig.setWeixin(ReadingHelper.getWeixinAppId(), ReadingHelper.getWeixinAppSecret());
        PlatformConfig.setSinaWeibo(getResources().getString(R.string.sina_weibo_id),
                getResources().getString(R.string.sina_weibo_key),
                "http://sns.whalecloud.com/sina2/callback");

        UMShareConfig config = new UMShareConfig();
        config.isNeedAuthOnGetUserInfo(true);
        config.isOpenShareEditActivity(false);
        config.setSinaAuthType(1);
        Config.isJumptoAppStore = true;
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        String umengAppKey=getUmengAppKey();

        UMShareAPI.init(this,umengAppKey);
        UMShareAPI.get(this);
        BaseInit.init();

        try {
            accountManager=AccountManager.get(this);
            ThemeManager.getInstance().init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Makes the JDK sort fall back to the legacy merge sort, which does not throw "Comparison
        // method violates its general contract" on inconsistent comparators.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        AccountUtils.init(context);

        ImManager.getInstance().init(instance);

		// The install time is written only when none is recorded yet (a value of zero or less), so
		// it keeps the first launch's time.
		if(AccountUtils.getInstallTime()<=0){
			AccountUtils.saveInstallTime();
		}

        ToastUtil.init(new Handler(Looper.getMainLooper()));

        initChannel(this);

        String appKey = umengAppKey;

        String secret_value=getSecretValue();

        // initChannel has normally set the channel just above, so this call only re-runs
        // resolution if that attempt left it empty.
        String cid = getChannelId();

        String channelId=cid;

        UMConfigure.init(context, appKey, channelId, UMConfigure.DEVICE_TYPE_PHONE, secret_value);

        UMConfigure.setLogEnabled(true);

        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        // Init and start sit in separate tries, so start is still attempted when init throws.
        try{
            AnalyticsUtil.init(context);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try{
            AnalyticsUtil.start();
        }
        catch (Exception e){
            e.printStackTrace();
        }
		computeBarHeight();
        startBackgroundServices();

        try {
            AdFactory primaryFactory=AdManager.getPrimaryFactory();
            if(primaryFactory!=null)
                primaryFactory.init(context);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            AdFactory secondAdFactory=AdManager.getSecondaryFactory();
            if(secondAdFactory!=null)
                secondAdFactory.init(context);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            AdFactory baiduAdFactory = AdManager.getBaiduFactory();
            if (baiduAdFactory != null)
                baiduAdFactory.init(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TaskRunner.submit(new DeviceInfoTask());
        TaskRunner.submit(new ConfigTask());
        TaskRunner.submit(new FeedbackConfigTask());
        TaskRunner.submit(new StatConfigTask());
        TaskRunner.submit(new InitImageLoaderTask(this));
        TaskRunner.submit(new DeviceConfigTask());

        try {
            // The clipboard is read only while the registered flag is unset. The flag is set even
            // when the clipboard is empty, so this runs as a single attempt while the flag stays
            // set.
            boolean getShi_TU_Registed=AccountUtils.isShiTuRegistered();
            if(!getShi_TU_Registed) {
                String clipContent=ClipboardUtil.paste(context);
                if(StringUtil.isNotEmpty(clipContent)){
                    ClipboardShiTuTask clipboardShiTuTask=new ClipboardShiTuTask(clipContent);
                    TaskRunner.submit(clipboardShiTuTask);
                }
                AccountUtils.setShiTuRegistered();
            }
            else{
                Logger.e(TAG,"getShi_TU_Registed() is true");
            }
        }
        catch (Exception e){
            e.printStackTrace();
            Logger.e(TAG,"err:",e);
        }
    }

    /**
     * Does nothing when AnalyticsUtil disables runtime config or when a config is already set.
     * Otherwise it instantiates the named implementation through reflection. If the class is
     * absent, the exception is caught and the config stays null, so callers must null-check
     * getRunTimeConfig.
     */
    private void initRunTimeConfig(){

        if(AnalyticsUtil.isRunTimeConfigDisabled()){
            return;
        }

        AppTypeProvider configTemp=getRunTimeConfig();
        if(configTemp!=null){
            return;
        }
        try {
            String className="com.sxyj.pack.RunTimeConfigImpl";
            Class<?> cls = Class.forName(className);
            if(cls!=null){
                AppTypeProvider config=(AppTypeProvider)cls.newInstance();
                setRunTimeConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void computeBarHeight(){
        try {
            // Scales the 36 px bar against a 720 px design width, truncating the result. For
            // example, 1080 × 36 / 720 = 54 and 1440 gives 72.
            titleBarSize =(int)(getScreenWidth()*36/720f);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs when SplashLaunchManager reports the app going to the background. It records a stat
     * under the activity's class name, then flushes read stats. The two steps have separate tries,
     * so a stat failure does not block the flush.
     */
    public static class BackgroundStatListener implements SplashLaunchManager.OnBackgroundListener {

        @Override
        public void onBackground(Activity activity) {
            try{
                recordPageStat(activity.getClass().getName(), AppConfig.STAT("进入后台"));
            }
            catch (Exception e){
                e.printStackTrace();
            }
            try {
                SupperApplication.submitReadStats();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    private static volatile PushAgent pushAgent=null;

    /**
     * Created lazily from the application instance and reused for registration and tag calls.
     */
    public static PushAgent getPushAgent(){
        if(pushAgent==null) {
            pushAgent = PushAgent.getInstance(getInstance());
        }
        return pushAgent;
    }

    public static String getAppName(){
        Context context=getInstance();
        // Falls back to a fixed name when the application instance is not set yet.
        return context==null?"书香云集":context.getResources().getString(R.string.act_name);
    }

    /**
     * Only on devices AppUtils identifies by vendor. It calls a static initHw method through
     * reflection on whichever of two helper classes AppUtils selects; a missing class or method is
     * caught and logged.
     */
    private void initHuawei() {
        if (AppUtils.isHuaweiDevice()) {
            if (AppUtils.useHwConstant()) {
                try {
                    Class clazz = Class.forName("com.hw.HwConstant");
                    Method m = clazz.getDeclaredMethod("initHw");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(AppUtils.useHwHelper()){
                try {
                    Class clazz = Class.forName("com.lyb.c1.HWHelper");
                    Method m = clazz.getDeclaredMethod("initHw");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * The first time the layout inflater service is requested, it installs LayoutFactory on the
     * application's inflater. It leaves an inflater that already has a factory untouched, because
     * LayoutInflater.setFactory throws once a factory is set. Any exception falls through to the
     * plain service lookup.
     */
    @Override
    public Object getSystemService(@NonNull String name) {
        try {
            if (name.equals(Context.LAYOUT_INFLATER_SERVICE)) {
                LayoutInflater lm = (LayoutInflater) super.getSystemService(name);
                LayoutInflater layoutInflater = (LayoutInflater) lm;
                if (lm != null && layoutInflater.getFactory() == null) {
                    layoutInflater.setFactory(new LayoutFactory());
                }
                return lm;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return super.getSystemService(name);
    }

    /**
     * Filled once, by the first successful push registration; getDeviceToken returns an empty
     * string until then.
     */
    private static final StringBuilder deviceToken=new StringBuilder();

    /**
     * Parses the push's custom JSON into a PushPayload. From it, the handler builds a stats map,
     * attaches that map and the source to the land info, and stores the land info as
     * MainActivity's pending land. It also records a push view stat. Finally it either signals a
     * running MainActivity with an event or starts MainActivity with the push extras.
     */
    private static volatile UmengNotificationClickHandler notificationClickHandler= new UmengNotificationClickHandler() {
        @Override
        public void dealWithCustomAction(Context context, UMessage uMessage) {
            LandInfo landInfo = null;
            Logger.e(TAG,"dealWithCustomAction()");
            String customStr=uMessage.custom;
            if(StringUtil.isNotEmpty(customStr)){
                try {
                    PushPayload pushPayload=GsonUtil.getGson().fromJson(customStr,PushPayload.class);
                    landInfo = pushPayload.getLand();
                    Map<String,Object> statMap=new HashMap<>();
                    statMap.put("title",uMessage.title);
                    statMap.put("text",uMessage.text);

                    String message_id=uMessage.message_id;
                    String msg_id=uMessage.msg_id;
                    // When msg_id and message_id match ignoring case, one "id" entry is written.
                    // Otherwise both ids are stored under their own keys.
                    if(StringUtil.isNotEmpty(msg_id) && msg_id.equalsIgnoreCase(message_id)){
                        statMap.put("id",msg_id);
                    }else{
                        statMap.put("msg_id",msg_id);
                        statMap.put("message_id",message_id);
                    }
                    statMap.put("land",landInfo);
                    String statJson=GsonUtil.getGson().toJson(statMap);


                    Map<String,String> customKvData=new HashMap<>();
                    customKvData.put("_s_from_m_address_e_",AppPage.tui_song.name());
                    customKvData.put("KEY_FROM_URL_PARAMS",statJson);
                    landInfo.setTempIntentData(customKvData);

                    landInfo.setFrom(1);
                    landInfo.setSf(ErrorRecord.createTitleMap("001",uMessage.title));

                    MainActivity.setPendingLand(landInfo);

                    StatRecord statRecord=StatRecord.getNewInstance();
                    statRecord.setPage(AppPage.tui_song.name());
                    statRecord.setParentPage(null);

                    statRecord.setPageParams(statJson);
                    statRecord.setAction(ActionType.view.name());
                    statRecord.setTarget(AppPage.page_self.name());
                    UploadManager.addToDB(statRecord);

                    // A running MainActivity is notified through the message sender so it can pick
                    // up the pending land. Otherwise a new MainActivity is launched from the
                    // application context.
                    boolean isMainVisivb=MainActivity.isRunning();
                    if(isMainVisivb){
                        Event event=new Event(BaseActivity.findLocation(MainActivity.class), SettingService.eventCodeK);
                        BaseApplication.getDefaultMessageSender().sendEvent(event);
                    }
                    else{
                        String title="推送启动";
                        GuideActivity.reportSplashStat(title,pushPayload);
                        Intent intent = MainActivity.createIntent(instance);
                        intent.putExtra("_s_from_m_address_e_",AppPage.tui_song.name());
                        SupperActivity.putCustomData(intent,customStr);
                        instance.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // landInfo stays null when the custom string is empty or parsing failed before the
            // land was read; the raw string is logged in those cases.
            if(landInfo==null){
                Logger.e(TAG,"customStr="+customStr);
            }

        }
    };

    /**
     * Both overrides only log the message id, or a placeholder when the message is null, then hand
     * off to the default handling.
     */
    private static volatile UmengMessageHandler messageHandler=new UmengMessageHandler(){
        @Override
        public void dealWithCustomMessage(Context context, UMessage uMessage) {
            String umId=uMessage!=null?uMessage.msg_id:"msg is empty";
            Logger.e(TAG,"dealWithCustomMessage(),custom_msg="+umId);
            super.dealWithCustomMessage(context, uMessage);
        }

        @Override
        public void dealWithNotificationMessage(Context context, UMessage uMessage) {
            String umId=uMessage!=null?uMessage.msg_id:"msg is empty";
            Logger.e(TAG,"dealWithNotificationMessage(),custom_msg="+umId);
            super.dealWithNotificationMessage(context, uMessage);
        }
    };

    public static String getDeviceToken(){
        return deviceToken.toString();
    }

    /**
     * 选了新的阅读偏好（PreferenceChoiceActivityNew 发出的广播）后，推送标签换成新的偏好
     */
    private void registerHobbyReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearTags();
            }
        };
        IntentFilter filter = new IntentFilter("com.pelverix.HOBBY_TAG_ID_CHANGED");
        // The RECEIVER_NOT_EXPORTED flag exists from API 33. With it, only broadcasts from inside
        // the app reach this receiver; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Deletes the four fixed hobby tags. addDeviceTag runs in the delete callback whether or not
     * the delete succeeded, so the new tag is added only after the old ones are removed.
     */
    public static void clearTags(){
        try {
            PushAgent puagent = getPushAgent();

            TagManager tagManager = puagent.getTagManager();

            String[] tags = new String[] { "TAG_1", "TAG_2", "TAG_22", "TAG_3" };


            tagManager.deleteTags(new TagManager.TCallBack() {
                @Override
                public void onMessage(boolean isSuccess, ITagManager.Result result) {
                    addDeviceTag();
                }
            }, tags);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tags the device with the current book class id; for example, id 22 gives "TAG_22". The
     * result callback is ignored.
     */
    private static void addDeviceTag() {
        try {
            PushAgent puagent = getPushAgent();

            TagManager tagManager = puagent.getTagManager();

            int book_class_id = AccountUtils.getBookClassId();

            String tag = "TAG_" + book_class_id;

            tagManager.addTags(new TagManager.TCallBack() {
                @Override
                public void onMessage(boolean isSuccess, ITagManager.Result result) {

                }
            }, tag);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Serializes UploadDeviceInfoTask runs, so overlapping registrations upload one at a time.
     */
    private static final Object uploadLock=new Object();

    /**
     * When AppUtils selects third-party push, only app types 0, 9 and 25 are initialised, and the
     * method returns before any Umeng setup, vendor registrar or initHuawei call. Otherwise Umeng
     * push is registered and configured, and the device tags are refreshed. Push is disabled when
     * the user has turned it off. Vendor registrars are then chosen by app type.
     */
    private void registerPush(){

        int appType = SettingService.getAppType();

        if(AppUtils.useThirdPartyPush(this)){

            if(appType==0){
                AppUtils.initThirdPartyPush(this,"YOUR_PUSH_APP_ID_0","YOUR_PUSH_APP_KEY_0");
            }
            else if(appType==9){
                AppUtils.initThirdPartyPush(this,"YOUR_PUSH_APP_ID_9","YOUR_PUSH_APP_KEY_9");
            }
            else if(appType==25){
                AppUtils.initThirdPartyPush(this,"YOUR_PUSH_APP_ID_25","YOUR_PUSH_APP_KEY_25");
            }
            return;
        }

        PushAgent pushAgent=getPushAgent();

        Logger.e(TAG, "appKey=" + pushAgent.getMessageAppkey() + ",channel="+pushAgent.getMessageChannel());

        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String s) {
                Logger.e(TAG, "device_token=" + s);
                // Only the first token is kept in deviceToken, but every success still triggers an
                // upload.
                if(deviceToken.length()==0){
                    deviceToken.append(s);
                }
                uploadDeviceInfo();
            }

            @Override
            public void onFailure(String s, String s1) {
                Logger.e(TAG,"onFailure(),s="+s+",s1="+s1);
            }
        });

        boolean debugModel=AppConfig.isDebugModel();

        // Integration checks run only in debug builds.
        pushAgent.setPushCheck(debugModel);

        pushAgent.setResourcePackageName("com.pelverix");

        pushAgent.setNotificationPlaySound(1);

        pushAgent.setNotificationClickHandler(notificationClickHandler);

        pushAgent.setMessageHandler(messageHandler);
        // Notifications are suppressed from 22:00 to 08:00.
        pushAgent.setNoDisturbMode(22, 0, 8, 0);

        // Runs on every launch, so the push tag always matches the book class id currently saved.
        clearTags();

        try {
            if (!AccountUtils.isPushEnabled()) {
                pushAgent.disable(new IUmengCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.d(TAG,"友盟推送已禁用");
                    }

                    @Override
                    public void onFailure(String s, String s1) {

                    }
                });
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Types 0 and 9 register both MiPushRegistar and MeizuRegister, type 10 only
        // MiPushRegistar, and types 1, 2 and 4 MiPushRegistar with their own keys. Any other type
        // registers neither.
        if (appType==9) {
            MiPushRegistar.register(this, "YOUR_MIPUSH_APP_ID_9", "YOUR_MIPUSH_APP_KEY_9");
            MeizuRegister.register(this, "YOUR_MEIZU_APP_ID_9", "YOUR_MEIZU_APP_KEY_9");
        }else if(appType==0) {
            MiPushRegistar.register(this, "YOUR_MIPUSH_APP_ID_0", "YOUR_MIPUSH_APP_KEY_0");
            MeizuRegister.register(this, "YOUR_MEIZU_APP_ID_0", "YOUR_MEIZU_APP_KEY_0");
        } else if(appType==10) {
            String app_id = "YOUR_MIPUSH_APP_ID_10";
            String app_key = "YOUR_MIPUSH_APP_KEY_10";
            MiPushRegistar.register(this,app_id,app_key );
        }
        else if(appType==1 || appType==2 || appType==4){

            String app_id="YOUR_MIPUSH_APP_ID_1";
            String app_key="YOUR_MIPUSH_APP_KEY_1";

            if(appType==2){
                app_id="YOUR_MIPUSH_APP_ID_2";
                app_key="YOUR_MIPUSH_APP_KEY_2";
            }
            else if(appType==4){
                app_id="YOUR_MIPUSH_APP_ID_4";
                app_key="YOUR_MIPUSH_APP_KEY_4";
            }
            MiPushRegistar.register(this,app_id,app_key );
        }

        initHuawei();
    }


    /**
     * Starts a new thread on each call; the task itself waits on uploadLock.
     */
    private static void uploadDeviceInfo() {
        Thread uploadDeviceTimerTask = new Thread(new UploadDeviceInfoTask());
        uploadDeviceTimerTask.start();
    }

    /**
     * Uploads the book class id and push-enabled flag under uploadLock. Only a successful upload
     * saves the current app device id as uploaded.
     */
    private static class UploadDeviceInfoTask implements Runnable {

        @Override
        public void run() {
            synchronized (uploadLock) {
                try {
                    int book_class_id = AccountUtils.getBookClassId();
                    boolean pushYn = AccountUtils.isPushEnabled();
                    DeviceTokenUploader deviceTokenUploader = new DeviceTokenUploader();
                    boolean uploadSuc = deviceTokenUploader.upload(book_class_id, pushYn);
                    if (AppConfig.isDebugModel()) {
                        Logger.e(SettingService.class.getSimpleName(), "uploadSuc=" + uploadSuc);
                    }
                    if (uploadSuc) {
                        AccountUtils.saveUploadedDeviceId(SettingService.getAppDeviceId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(SettingService.class.getSimpleName(), "UpdateDeviceTimerTask:", e);
                }
            }
        }

    }

    /**
     * Writes the last-enter time only when the stored one is not today. For example, a stored 0
     * (the epoch) is never the same day, so the first launch always writes it.
     */
    private void updateDailyStat(){
        long userLastEnterAppTime=AccountUtils.getLastEnterAppTime();
        if(!DateUtil.isSameDay(new Date(),new Date(userLastEnterAppTime))){
            AccountUtils.saveLastEnterAppTime(getLoginUserId(), System.currentTimeMillis());
        }
    }

}
