/*
 * Network checks built on the active connection. getActiveInfo returns it only while it is
 * connected, and the availability, Wi-Fi, mobile and type-name queries all read from that.
 * isSameOrigin compares two URLs by scheme, host and port.
 */
package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * 网络状态工具
 */
public class NetworkUtil {

    private static NetworkInfo getActiveInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as no network.
        return (info != null && info.isConnected()) ? info : null;
    }

    public static boolean isAvailable(Context context) {
        return getActiveInfo(context) != null;
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 是否移动网络
     */
    public static boolean isGPRS(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * 当前网络类型名（如 WIFI、MOBILE），无网络时为 "none"
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info == null ? "none" : info.getTypeName();
    }

    /**
     * 两个网页地址是否同源（协议、主机、端口都相同）
     */
    public static boolean isSameOrigin(String url, String other) {
        if (url == null || other == null) {
            return false;
        }
        Uri a = Uri.parse(url);
        Uri b = Uri.parse(other);
        // Scheme and host are compared ignoring case, and a first URL without a scheme or host
        // never matches. getPort is -1 when no port is written, so an explicit default port
        // differs from an omitted one.
        return a.getScheme() != null && a.getHost() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost().equalsIgnoreCase(b.getHost()) && a.getPort() == b.getPort();
    }
}
