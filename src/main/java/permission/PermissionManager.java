package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * 申请运行时权限：都已有时直接回调 onGranted，否则向系统申请；
 * 用户答复后（界面的 onRequestPermissionsResult 交给 {@link #onRequestPermissionsResult}）都允许时回调 onGranted，否则以被拒绝的权限回调 onDenied
 */
public class PermissionManager {

    private static final int REQUEST_CODE = 0;

    private static final PermissionManager instance = new PermissionManager();

    /**
     * 等着用户答复的申请
     */
    private PermissionCallback pending;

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
            pending = callback;
            activity.requestPermissions(permissions, REQUEST_CODE);
        }
    }

    /**
     * 用户对申请的答复；不是本类的申请时不处理。答复被取消（没有结果）时算作拒绝
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending;
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        pending = null;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied(permissions[i]);
                return;
            }
        }
        if (grantResults.length == 0) {
            callback.onDenied(null);
        } else {
            callback.onGranted();
        }
    }
}
