package notch;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

/**
 * #刘海：按手机品牌选用刘海屏的实现，记下本机的刘海尺寸（没有刘海时为null）
 */
public class ChapterSpaceHolder {

    private static volatile NotchSize notchSize;

    private static NotchImpl create(Activity activity) {
        NotchImpl impl;
        if (isHuawei()) {
            impl = new NotchImplHuawei();
        } else if (isOppo()) {
            impl = new NotchImplOppo();
        } else if (isVivo()) {
            impl = new NotchImplVivo();
        } else if (isXiaomi()) {
            impl = new NotchImplXiaomi();
        } else {
            impl = new NotchImpl();
        }
        impl.setWindow(activity.getWindow());
        return impl;
    }

    /**
     * 在setContentView之前调用：界面全屏并延伸到刘海区域
     */
    public static void attach(Activity activity) {
        NotchImpl impl = create(activity);
        impl.setFullScreen(true);
        detect(activity, impl);
    }

    /**
     * 检测刘海，不改变界面的布局方式
     */
    public static void setup(Activity activity) {
        detect(activity, create(activity));
    }

    private static void detect(Activity activity, final NotchImpl impl) {
        // 视图贴到窗口后才有WindowInsets
        View decor = activity.getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                notchSize = impl.hasNotch() ? impl.getNotchSize() : null;
            }
        });
    }

    public static NotchSize getNotchSize(Context context) {
        return notchSize;
    }

    private static boolean isBrand(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isXiaomi() {
        return isBrand("Xiaomi");
    }

    public static boolean isVivo() {
        return isBrand("vivo");
    }

    public static boolean isOppo() {
        return isBrand("OPPO");
    }

    public static boolean isHuawei() {
        return isBrand("HUAWEI") || isBrand("HONOR");
    }

    /**
     * @return 刘海的说明（日志用）："none" 或 "宽x高"
     */
    public static String getNotchStatus(Context context) {
        NotchSize size = getNotchSize(context);
        return size == null ? "none" : "height=" + size.getHeight();
    }
}
