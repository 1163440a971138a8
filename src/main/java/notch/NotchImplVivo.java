/*
 * Vendor variant that overrides only detection, querying a vendor feature class by name with a
 * fixed feature code; sizing and full-screen handling come from the base class. Without a window,
 * or when the class or method is missing, it returns false.
 */
package notch;

import android.view.Window;

import com.core.sdk.core.Logger;

import java.lang.reflect.Method;

/**
 * #刘海（vivo）
 */
public class NotchImplVivo extends NotchImpl {
    private final String tag = "NotchImplByVivo";

    @Override
    public boolean hasNotch() {
        boolean ret = false;
        try {
            Window w = this.getWindow();
            if (w == null) {
                ret = false;
            } else {
                Class<?> c = w.getContext().getClassLoader().loadClass("android.util.FtFeature");
                Method get = c.getMethod("isFeatureSupport", int.class);
                ret = (Boolean) get.invoke(c, 0x00000020);
                Logger.e(tag, "isNotchScreen(),ret=" + ret);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.e(tag, "isNotchScreen(),errMsg=", ex);
        }
        return ret;
    }
}
