package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态：是否可用，连接类型
 */
public class NetworkState {

    public enum NetType {
        NONE, WIFI, MOBILE, OTHER
    }

    private final boolean available;

    private final NetType netWorkType;

    public NetworkState(boolean available, NetType netWorkType) {
        this.available = available;
        this.netWorkType = netWorkType;
    }

    /**
     * @return 当前的网络状态
     */
    public static NetworkState of(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new NetworkState(false, NetType.NONE);
        }
        NetType type;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = NetType.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            type = NetType.MOBILE;
        } else {
            type = NetType.OTHER;
        }
        return new NetworkState(true, type);
    }

    public boolean isAvailable() {
        return available;
    }

    public NetType getNetWorkType() {
        return netWorkType;
    }
}
