package permission;

/**
 * 权限申请的结果
 */
public interface PermissionCallback {

    void onGranted();

    /**
     * @param permission 被拒绝的权限
     */
    void onDenied(String permission);
}
