/*
 * Detects whether a window's screen has a notch, measures the notch and switches the window
 * between using and avoiding the cutout area. The window, and the decor view that hasNotch()
 * caches, are held only through weak references, so each method reads them fresh and yields false,
 * a 0 x 0 size or no change once they are gone. hasNotch() asks the platform cutout API first and
 * falls back to vendor probes chosen through ChapterSpaceHolder only when that finds nothing.
 * Vendor subclasses override detection, sizing and full-screen handling, and reflection failures
 * are printed or logged rather than thrown.
 */
package notch;

import android.graphics.Region;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.core.sdk.core.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * #刘海（刘海屏手机上兼容）
 */
public class NotchImpl {

    private static final String TAG = NotchImpl.class.getSimpleName();
    /**
     * Held weakly so this helper never keeps a window alive; it is null until setWindow() runs,
     * and the detection methods treat a null window as no notch.
     */
    protected WeakReference<Window> window;
    /**
     * Cached by the first API 28+ hasNotch() call and never replaced, even after setWindow() is
     * given another window; getNotchSize() reads only this reference.
     */
    private WeakReference<View> decorViewRef = null;

    public void setWindow(Window window) {
        this.window = new WeakReference<>(window);
    }

    public Window getWindow() {
        return this.window == null ? null : this.window.get();
    }

    /**
     * 是不是刘海屏
     *
     * @return
     */
    public boolean hasNotch() {
        boolean ret = false;
        Window w = getWindow();
        if (w == null) {
            Logger.e(TAG, "isNotchScreen(),Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT + ",window is null");
        } else {
            View v = w.getDecorView();
            String tips = "";
            // A non-null DisplayCutout in the root insets means a cutout exists; the insets are
            // null while the view is not attached, and tips records which part was missing for the
            // log line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && v != null) {
                if (this.decorViewRef == null) {
                    this.decorViewRef = new WeakReference<>(v);
                }
                WindowInsets wi = v.getRootWindowInsets();
                // STEP dc检查：不为空说明有刘海
                DisplayCutout dc = wi != null ? wi.getDisplayCutout() : null;
                if (wi == null) {
                    tips = "wi is null";
                } else if (dc == null) {
                    tips = "dc is null";
                }
                ret = wi != null && dc != null;
            }
            // Vendor probes run only when the platform check found nothing or the API is below 28;
            // on a device matching none of the ChapterSpaceHolder checks the result stays false.
            if (!ret) {
                if (ChapterSpaceHolder.isXiaomi()) {
                    ret = this.hasMiuiNotch();
                } else if (ChapterSpaceHolder.isVivo()) {
                    ret = this.hasVivoNotch();
                } else if (ChapterSpaceHolder.isOppo()) {
                    ret = this.hasOppoNotch();
                } else if (ChapterSpaceHolder.isHuawei()) {
                    ret = this.hasHuaweiNotch();
                }
            }
            Logger.e(TAG, "isNotchScreen(),Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT + ",ret=" + ret + ",tips=" + tips);
        }
        return ret;
    }


    public NotchSize getNotchSize() {
        NotchSize ret = new NotchSize();
        // Needs hasNotch() to have cached the decor view first; before that, below API 28, without
        // a cutout or after a reflection failure, the size stays 0 x 0.
        View v = decorViewRef == null ? null : decorViewRef.get();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && v != null) {
            WindowInsets wi = v.getRootWindowInsets();
            // STEP dc检查：不为空说明有刘海
            DisplayCutout dc = wi != null ? wi.getDisplayCutout() : null;
            if (dc != null) {
                // 通过反射调用getBounds
                try {
                    // getBounds() is reached by reflection and returns a Region whose bounding box
                    // spans the whole cutout, e.g. left 400, right 680, top 0, bottom 90 gives
                    // width 280 and height 90.
                    Class<?> cl = Class.forName(DisplayCutout.class.getName());
                    Method m = cl.getMethod("getBounds");
                    Region region = (Region) m.invoke(dc);
                    int width = region.getBounds().right - region.getBounds().left;// 右边-左边等于凹凸区域的宽度
                    int height = region.getBounds().bottom - region.getBounds().top;
                    ret.setWidth(width);
                    ret.setHeight(height);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ret;
    }


    /**
     * 控制APP里面是否全屏
     *
     * @param fullScreen true:全屏，false：非全屏
     */
    public void setFullScreen(boolean fullScreen) {
        // true lets content extend into the short-edge cutout and hides the status bar, false
        // forbids cutout layout; below API 28 or without a window neither call changes anything.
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
        try {
            if (w != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Logger.e(TAG, "setFullScreenWindowLayoutInDisplayCutout()");
                View v = w.getDecorView();
                // setSystemUiVisibility replaces the whole flag set, so any other system UI flags
                // on the decor view are cleared.
                int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
                v.setSystemUiVisibility(flag);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                w.setAttributes(lp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void disableCutoutMode(Window w) {
        try {
            if (w != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Logger.e(TAG, "setNotFullScreenWindowLayoutInDisplayCutout()");
                WindowManager.LayoutParams lp = w.getAttributes();
                // Only the cutout mode is reset; the system UI flags set by enableCutoutMode stay
                // as they are.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                w.setAttributes(lp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private boolean hasMiuiNotch() {
        boolean ret = false;
        Window w = this.getWindow();
        if (w != null) {
            try {
                // Reads an integer system property through the hidden SystemProperties class; only
                // 1 counts as a notch, and the default 0 or any reflection failure gives false.
                Class<?> clazz = w.getContext().getClassLoader().loadClass("android.os.SystemProperties");
                Method method = clazz.getMethod("getInt", String.class, int.class);
                ret = (int) method.invoke(clazz, "ro.miui.notch", 0) == 1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    public boolean hasOppoNotch() {
        boolean ret = false;
        Window w = this.getWindow();
        if (w != null) {
            try {
                ret = w.getContext().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * 是不是刘海屏
     *
     * @return
     */
    public boolean hasVivoNotch() {
        boolean ret = false;
        try {
            Window w = this.getWindow();
            if (w == null) {
                ret = false;
            } else {
                // Queries a vendor feature class by name with a fixed feature code; a missing
                // class or method lands in the catch and leaves false.
                Class<?> c = w.getContext().getClassLoader().loadClass("android.util.FtFeature");
                Method get = c.getMethod("isFeatureSupport", int.class);
                ret = (Boolean) get.invoke(c, 0x00000020);
                Logger.e(TAG, "isNotchScreen(),ret=" + ret);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.e(TAG, "isNotchScreen(),errMsg=", ex);
        }
        return ret;
    }


    public boolean hasHuaweiNotch() {
        boolean ret = false;
        Window w = this.getWindow();
        if (w != null) {
            try {
                Class<?> clazz = w.getContext().getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
                // Static method, so reflection ignores the class passed as receiver; a missing
                // class gives false.
                Method method = clazz.getMethod("hasNotchInScreen");
                method.setAccessible(true);
                ret = (boolean) method.invoke(clazz);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }
}
