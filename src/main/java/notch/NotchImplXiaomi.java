/*
 * Vendor variant that detects the notch from a system property, reads its size from platform
 * dimension resources, and switches cutout use through hidden Window methods reached by
 * reflection. Each reflective step catches its own failure, so on other devices it simply reports
 * no notch or changes nothing.
 */
package notch;

import android.content.Context;
import android.view.Window;

import java.lang.reflect.Method;

/**
 * #刘海（小米）
 */
public class NotchImplXiaomi extends NotchImpl {
    @Override
    public boolean hasNotch() {
        boolean ret = false;
        Window w = this.getWindow();
        if (w != null) {
            try {
                Class<?> clazz = w.getContext().getClassLoader().loadClass("android.os.SystemProperties");
                Method method = clazz.getMethod("getInt", String.class, int.class);
                // Only a property value of 1 means a notch; the default 0 or any reflection
                // failure gives false.
                ret = (int) method.invoke(clazz, "ro.miui.notch", 0) == 1;
            } catch (Exception ex) {
                ex.printStackTrace();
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

    @Override
    public NotchSize getNotchSize() {
        Window w = this.getWindow();
        NotchSize ret = new NotchSize();
        if (w != null) {
            Context context = w.getContext();
            if (context != null) {
                // getIdentifier returns 0 when a resource is absent, so each dimension is set only
                // if found and otherwise stays 0; found values are converted to whole pixels.
                int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
                if (resourceId > 0) {
                    ret.setHeight(context.getResources().getDimensionPixelSize(resourceId));
                }
                resourceId = context.getResources().getIdentifier("notch_width", "dimen", "android");
                if (resourceId > 0) {
                    ret.setWidth(context.getResources().getDimensionPixelSize(resourceId));
                }
            }
        }
        return ret;
    }

    private static void enableCutoutMode(Window w) {
        if (w != null) {
            try {
                Method method = Window.class.getMethod("addExtraFlags", int.class);
                method.setAccessible(true);
                // Adds a fixed pair of extra window flags; disableCutoutMode clears exactly the
                // same pair, so the two masks must stay identical.
                method.invoke(w, 0x00000100 | 0x00000200);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void disableCutoutMode(Window w) {
        if (w != null) {
            try {
                Method method = Window.class.getMethod("clearExtraFlags", int.class);
                method.setAccessible(true);
                method.invoke(w, 0x00000100 | 0x00000200);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
