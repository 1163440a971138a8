/*
 * Reads and sets the system screen-brightness mode through Settings.System.
 */
package com.pelverix.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;

/**
 * 屏幕亮度
 */
public class BrightnessUtil {

    /**
     * @return 系统开着自动亮度
     */
    public static boolean isAutoBrightness(ContentResolver resolver) {
        try {
            // Only the AUTOMATIC mode counts as auto; a missing setting is read as manual.
            return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * 关掉自动亮度（需要修改系统设置的权限）
     */
    public static void stopAutoBrightness(Activity activity) {
        // There is no catch here, so a refused write to system settings reaches the caller as an
        // exception.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }
}
