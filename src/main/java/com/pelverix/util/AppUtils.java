/*
 * Gathers app-wide checks and third-party calls: manufacturer and API-level tests, reflection
 * probes for optional vendor classes, OPPO push setup and analytics events sent through
 * MobclickAgent. Every event overload ends in trackEvent(Context, String, Map), which sends the
 * map with a numeric value of 0. The forms without a context take it from BaseApplication and drop
 * the event when it is null. handleRecharge reaches the vendor helper only by reflection, so the
 * app still runs when that class is absent.
 */
package com.pelverix.util;

import android.content.Context;
import android.os.Build;

import com.coloros.mcssdk.PushManager;
import com.oppo.push.OppoPushHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 应用级的判断与第三方调用
 */
public class AppUtils {

    /**
     * @return 服务器配置关闭了SDK广告
     */
    public static boolean isAdvDisabled() {
        return AccountUtils.getUploadConfig().isAdvDisabled();
    }

    public static boolean isHuaweiDevice() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Catching Throwable also covers NoClassDefFoundError and other linkage errors, so a class
     * that fails to load counts as absent. Class.forName also runs the class's static initializer.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean useHwConstant() {
        return hasClass("com.hw.HwConstant");
    }

    public static boolean useHwHelper() {
        return hasClass("com.lyb.c1.HWHelper");
    }

    /**
     * @return 本机支持厂商（OPPO）推送时用厂商推送
     */
    public static boolean useThirdPartyPush(Context context) {
        return PushManager.isSupportPush(context);
    }

    public static void initThirdPartyPush(Context context, String appKey, String appSecret) {
        new OppoPushHelper().registerOppoPush(context, appKey, appSecret);
    }

    /**
     * 统计事件
     */
    public static void trackEvent(Context context, String eventId, Map<String, String> params) {
        // The last argument is the event's numeric value, fixed at 0 here.
        MobclickAgent.onEventValue(context, eventId, params, 0);
    }

    /**
     * 状态栏透明、内容延伸到状态栏下（Android 4.4 起）
     */
    public static boolean isTranslucentStatusBar() {
        // API 19 is Android 4.4.
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * 预装在系统里的版本（带 HWHelper）：书架建一个以应用名命名的分组
     */
    public static boolean isSpecialRom() {
        // The same class probe as useHwHelper.
        return useHwHelper();
    }

    public static void onEvent(String eventId) {
        onEvent(eventId, null);
    }

    /**
     * @param value 事件的值，记为参数 "value"
     */
    public static void onEvent(String eventId, String value) {
        // A new map on each call; with a null value the event is sent with an empty map.
        Map<String, String> params = new java.util.HashMap<String, String>();
        if (value != null) {
            params.put("value", value);
        }
        Context context = com.core.sdk.core.BaseApplication.getAppContext();
        // Events raised before the application context exists are dropped without notice.
        if (context != null) {
            trackEvent(context, eventId, params);
        }
    }

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, new java.util.HashMap<String, String>());
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        if (context != null) {
            trackEvent(context, eventId, params);
        }
    }

    /**
     * @return 可以设置状态栏的颜色（Android 5.0 起）
     */
    public static boolean canSetStatusBarColor() {
        // API 21 is Android 5.0.
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * 厂商预装版（华为，带 HWHelper）的充值走厂商的支付：交给 HWHelper.recharge(Activity, int, String)
     *
     * @param gold 需要的金币，-1 为不限
     * @param from 从哪里来充值
     * @return 已由厂商的支付处理；false 时由调用者打开应用的充值界面
     */
    public static boolean handleRecharge(android.app.Activity activity, int gold, String from) {
        // All three must hold: an activity, a HUAWEI or HONOR manufacturer and a loadable helper
        // class; otherwise the caller shows its own recharge screen.
        if (activity == null || !isHuaweiDevice() || !useHwHelper()) {
            return false;
        }
        try {
            Class<?> clazz = Class.forName("com.lyb.c1.HWHelper");
            // getDeclaredMethod needs the exact parameter types (Activity, int, String), and the
            // null target passed to invoke requires recharge to be static.
            java.lang.reflect.Method m = clazz.getDeclaredMethod("recharge", android.app.Activity.class, int.class, String.class);
            Object handled = m.invoke(null, activity, gold, from);
            // A null or non-Boolean return counts as not handled.
            return Boolean.TRUE.equals(handled);
        } catch (Exception e) {
            // A missing method, an access error or an exception thrown inside recharge (wrapped in
            // InvocationTargetException) all fall back to false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 统计事件，值记为参数 "value"（同 {@link #onEvent(String, String)}）
     */
    public static void trackEvent(String eventId, String value) {
        onEvent(eventId, value);
    }

    public static void logEvent(String eventId, String value) {
        onEvent(eventId, value);
    }

    public static void recordEvent(Context context, String eventId, Map<String, String> params) {
        onEvent(context, eventId, params);
    }

    /**
     * 状态栏的颜色（Android 5.0 起）
     */
    public static void setStatusBarColor(android.view.Window window, int color) {
        if (window != null && canSetStatusBarColor()) {
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds.
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * @return 单章购买只用单章购买页（没有开新的购买页时）
     */
    public static boolean isSingleBuyOnly() {
        return !AccountUtils.isPurchasePageEnabled();
    }
}
