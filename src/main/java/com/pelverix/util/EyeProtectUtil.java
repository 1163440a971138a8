/*
 * Lays a full-screen, half-transparent warm-coloured overlay window over all other windows. show
 * adds one plain View through the application's WindowManager and keeps it in a static field. The
 * method is synchronized and returns early once that field is set, so repeated or concurrent calls
 * add only one overlay.
 */
package com.pelverix.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * 护眼模式：在所有界面之上盖一层淡黄色的滤光层（需要“在其它应用的上层显示”权限），不挡触摸
 */
public class EyeProtectUtil {

    /**
     * 滤光层的颜色（半透明的暖黄）
     */
    private static final int FILTER_COLOR = 0x33F5A623;

    /**
     * Static, so it is shared by all activities. It is built on the application context and holds
     * no activity.
     */
    private static View filterView;

    /**
     * 打开滤光层；已打开时不再加
     */
    public static synchronized void show(Activity activity) {
        if (filterView != null) {
            return;
        }
        // The application context lets the overlay outlive the activity that opened it.
        Context app = activity.getApplicationContext();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        View view = new View(app);
        view.setBackgroundColor(FILTER_COLOR);
        // If the window manager refuses the window, addView throws before filterView is set, so a
        // later call tries again.
        wm.addView(view, lp);
        filterView = view;
    }
}
