/*
 * Vendor variant that detects, sizes and toggles the notch through a vendor utility class and a
 * layout-params extension loaded by name, not through the platform cutout API. Every step runs
 * inside a catch, so on devices without these classes detection gives false, sizing gives 0 x 0
 * and full-screen changes do nothing.
 */
package notch;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.core.sdk.core.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * #刘海（华为）
 */
public class NotchImplHuawei extends NotchImpl {
    @Override
    public boolean hasNotch() {
        boolean ret = false;
        Window w = this.getWindow();
        if (w != null) {
            // Detection is skipped on API 23 and below, where the result is always false.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    Class<?> clazz = w.getContext().getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
                    Method method = clazz.getMethod("hasNotchInScreen");
                    method.setAccessible(true);
                    ret = (boolean) method.invoke(clazz);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ret;
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        try {
            Window window = this.getWindow();
            if (fullScreen) {
                enableCutoutMode(window);
            } else {
                disableCutoutMode(window);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void enableCutoutMode(Window w) {
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            try {
                // Wraps the window's current LayoutParams in the vendor extension and adds a fixed
                // vendor flag through addHwFlags; disableCutoutMode clears the same value, so the
                // two constants must stay equal.
                Class c = Class.forName("com.huawei.android.view.LayoutParamsEx");//注意这里是com.huawei.android.view
                Constructor con = c.getConstructor(WindowManager.LayoutParams.class);
                Object cobjet = con.newInstance(lp);
                Method method = c.getMethod("addHwFlags", int.class);
                method.invoke(cobjet, 0x00010000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void disableCutoutMode(Window w) {
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            try {
                // Mirror of enableCutoutMode: same wrapper, same flag value, removed with
                // clearHwFlags.
                Class c = Class.forName("com.huawei.android.view.LayoutParamsEx");//注意这里是com.huawei.android.view
                Constructor con = c.getConstructor(WindowManager.LayoutParams.class);
                Object cobjet = con.newInstance(lp);
                Method method = c.getMethod("clearHwFlags", int.class);
                method.invoke(cobjet, 0x00010000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public NotchSize getNotchSize() {
        NotchSize ret = new NotchSize();
        // This {0, 0} default survives any failure to load or call the vendor method, giving a 0 x
        // 0 size instead of an exception.
        int[] size = new int[]{0, 0};
        try {
            Class HwNotchSizeUtil = null;
            Window w = this.getWindow();
            // The window's class loader is preferred; without a window Class.forName is used
            // instead.
            if (w != null) {
                HwNotchSizeUtil = w.getContext().getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            } else {
                HwNotchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            }
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            size = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            Logger.e("test", "getNotchSize Exception");
        }
        // Index 0 of the returned array is taken as width and index 1 as height.
        ret.setWidth(size[0]);
        ret.setHeight(size[1]);
        return ret;
    }
}
