/*
 * Vendor variant that detects a notch through a package-manager system feature and measures it
 * from a system property holding two corner points. Full-screen handling is inherited unchanged
 * from the base class.
 */
package notch;

import common.StringUtil;

import android.view.Window;

import com.core.sdk.core.Logger;

import java.lang.reflect.Method;

/**
 * #刘海（oppo）
 */
public class NotchImplOppo extends NotchImpl {
    @Override
    public boolean hasNotch() {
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

    @Override
    public NotchSize getNotchSize() {
        NotchSize ret = new NotchSize();
        // getSystemProperty returns an empty string on any failure, which skips parsing and leaves
        // the size at 0 x 0.
        String screenString = getSystemProperty("ro.oppo.screen.heteromorphism");

        if (!StringUtil.isEmpty(screenString)) {
            // Brackets are stripped and the text is split at ':' into the top-left and
            // bottom-right corners, e.g. "[0,0:100,80]" gives left 0, top 0, right 100, bottom 80,
            // so width 100 and height 80.
            String[] allFloats = screenString.replace("[", "").replace("]", "").split(":");
            String leftTop = allFloats[0];
            String rightBottom = allFloats[1];
            if (!StringUtil.isEmpty(leftTop) && !StringUtil.isEmpty(rightBottom)) {
                String[] coords = leftTop.split(",");
                String[] size = rightBottom.split(",");

                int left = Integer.parseInt(coords[0]);
                int top = Integer.parseInt(coords[1]);
                int right = Integer.parseInt(size[0]);
                int bottom = Integer.parseInt(size[1]);
                ret.setHeight(bottom - top);
                ret.setWidth(right - left);
            }
        }
        return ret;
    }

    /**
     * 获取系统属性
     *
     * @param key
     * @return
     */
    private static String getSystemProperty(String key) {
        String value = "";
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", String.class);
            method.setAccessible(true);
            // Reflection errors are logged and the empty default is returned.
            value = (String) method.invoke(spClz.newInstance(), key);
        } catch (Exception e) {
            Logger.e("error", "get error() ", e);
        }
        return value;
    }

}
