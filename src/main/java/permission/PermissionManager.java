package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * 申请运行时权限：都已有时直接回调 onGranted，否则向系统申请，缺的权限回调 onDenied
 */
public class PermissionManager {

    private static final PermissionManager instance = new PermissionManager();

    public static PermissionManager getInstance() {
        return instance;
    }

    public void request(Activity activity, String[] permissions, PermissionCallback callback) {
        String missing = null;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing = permission;
                break;
            }
        }
        if (missing == null) {
            callback.onGranted();
        } else {
            activity.requestPermissions(permissions, 0);
            callback.onDenied(missing);
        }
    }
}
