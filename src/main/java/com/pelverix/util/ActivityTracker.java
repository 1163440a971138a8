/*
 * Tracks live activities in creation order: the last item is the most recently created. It does
 * this through one lifecycle callback object that adds an activity on create and removes it on
 * destroy. The list only fills once getCallbacks is registered with the Application. Every access
 * locks the list, because callbacks and contains may run on different threads.
 */
package com.pelverix.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录已创建、尚未销毁的界面（栈顶在后）
 */
public class ActivityTracker {

    /**
     * One shared tracker; it is created eagerly when the class loads.
     */
    private static final ActivityTracker instance = new ActivityTracker();

    /**
     * Holds strong references to activities until onActivityDestroyed removes them.
     */
    private final List<Activity> activities = new ArrayList<>();

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (activities) {
                activities.add(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activities) {
                activities.remove(activity);
            }
        }
    };

    public static ActivityTracker getInstance() {
        return instance;
    }

    /**
     * The same callback object is returned on every call.
     */
    public Application.ActivityLifecycleCallbacks getCallbacks() {
        return callbacks;
    }

    /**
     * @return 该类的界面是否存在（已创建且未销毁）
     */
    public boolean contains(Class<? extends Activity> cls) {
        synchronized (activities) {
            for (Activity a : activities) {
                // isInstance also matches subclasses of cls, so asking about a base activity class
                // finds its subclasses too.
                if (cls.isInstance(a)) {
                    return true;
                }
            }
        }
        return false;
    }
}
