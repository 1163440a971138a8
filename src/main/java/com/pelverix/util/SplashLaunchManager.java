/*
 * Counts started activities to tell when the whole app goes to the background, and decides whether
 * to show the splash screen on return. The lifecycle callbacks, which the caller registers from
 * getLifecycleCallbacks, count starts and stops; when the count drops to zero they notify the
 * background listener and start a countdown of delayMillis. When the countdown finishes it sets
 * splashShown. The next activity start cancels any countdown and, if the flag is set and the
 * started activity is on top, clears the flag and may launch GuideActivity. A return before the
 * countdown ends leaves the flag unset, so no splash is shown.
 */
package com.pelverix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.core.sdk.core.Logger;
import com.pelverix.activity.GuideActivity;
import com.pelverix.activity.PreferenceChoiceActivityNew;
import com.pelverix.model.AppConfig;
import com.pelverix.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 闪屏管理器 <br> - 提供监听App所有activity生命周期回调 - 提供闪屏延迟机制
 */
public class SplashLaunchManager {

    /**
     * 单例实例
     */
    private static SplashLaunchManager instance = null;

    private final String TAG = SplashLaunchManager.class.getSimpleName();
    // 当前处于前台(已start)的activity数量
    private AtomicInteger activeCount = new AtomicInteger(0);
    /**
     * Optional listener, told when the last started activity stops.
     */
    private OnBackgroundListener callback = null;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        /**
         * 存放 onStart 回调中要忽略的Activity
         */
        private final List<String> ignoredActivities = new ArrayList<String>();

        @Override
        public void onActivityStarted(Activity activity) {
            // The ignore list is rebuilt on each start and holds the preference-choice and guide
            // activities, so starting either of them does not launch another splash.
            ignoredActivities.clear();
            ignoredActivities.add(PreferenceChoiceActivityNew.class.getName());
            ignoredActivities.add(GuideActivity.class.getName());
            String activityName = activity.getClass().getName();
            activeCount.incrementAndGet();
            Logger.e(TAG, "onActivityStarted()");
            cancelSplashTimer();
            // getTopActivityName returns null on failure, which fails the comparison and skips the
            // splash; the flag is cleared before the ignore check, so an ignored activity also
            // uses it up.
            if (splashShown && activityName.equals(getTopActivityName(activity))) {
                resetSplashShown();
                if (ignoredActivities.contains(activityName)) {
                    Logger.e(TAG, activityName + "被忽略，不需要跳转至开屏");
                    return;
                }
                Logger.e(TAG, "跳转至开屏");
                User user = AccountUtils.getUser();
                // The guide screen is launched only when there is no user or the user's gold count
                // is at most 1.
                if ((user == null || user.getAndroidGoldNum() <= 1)) {
                    Intent intent = GuideActivity.createIntentForBackground(activity, true);
                    activity.startActivity(intent);// 启动到开屏
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            activeCount.decrementAndGet();
            Logger.e(TAG, "onActivityStopped()");
            // Only the stop that brings the count to zero counts as going to the background.
            if (activeCount.get() == 0) {
                if (callback != null) {
                    callback.onBackground(activity);
                }
                startSplashTimer();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

    };
    // 后台停留已超过延迟时间，回到前台时需要显示开屏
    private boolean splashShown = false;
    // 闪屏引擎开屏页延迟配置
    private long delayMillis = 0;
    // 闪屏倒计时器
    private CountDownTimer timer = null;

    SplashLaunchManager() {
        resetSplashShown();
    }

    /**
     * Lazy singleton, with the null test repeated under the class lock.
     */
    public static SplashLaunchManager getInstance() {
        if (instance == null) {
            synchronized (SplashLaunchManager.class) {
                if (instance == null) {
                    instance = new SplashLaunchManager();
                }
            }
        }
        return instance;
    }

    public void setBackgroundListener(OnBackgroundListener callback) {
        this.callback = callback;
    }

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    private void resetSplashShown() {
        splashShown = false;
    }

    /**
     * 开始计时
     */
    public void startSplashTimer() {
        // Each call assigns a new countdown to the field; it ticks once per second and logs only
        // in debug mode, and with delayMillis at 0 the flag is set at once.
        timer = new CountDownTimer(delayMillis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (AppConfig.isDebugModel()) {
                    Logger.e(TAG, "计时 = " + millisUntilFinished / 1000);
                }
            }

            @Override
            public void onFinish() {
                splashShown = true;
                if (AppConfig.isDebugModel()) {
                    Logger.e(TAG, "计时 完成 " + splashShown);
                }
            }

        };
        timer.start();
    }

    /**
     * 取消计时
     */
    public void cancelSplashTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns the shared instance so the call can be chained after getInstance(); the new delay
     * applies to the next countdown started.
     */
    public SplashLaunchManager setDelay(long delay) {
        delayMillis = delay;
        return instance;
    }

    /**
     * 获取当前顶部Activity的类名
     *
     * @param context 上下文
     * @return 顶部Activity的类名，获取失败时为null
     */
    private static String getTopActivityName(Context context) {
        // Uses getRunningTasks(1) to read the class name of the top activity in the most recent
        // task; any exception or empty list gives null.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
                if (runningTasks != null && runningTasks.size() > 0) {
                    return runningTasks.get(0).topActivity.getClassName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 监听App退至后台后回调 <br> 所有activity退至后台后回调
     */
    public static interface OnBackgroundListener {

        public void onBackground(Activity activity);
    }
}
