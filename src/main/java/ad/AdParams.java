/*
 * Builds request parameter maps from device and app settings, and turns server-relative addresses
 * into full ones. getBaseParams and getCommonParams use different keys: "version"/"osver" carrying
 * the OS release, against "appVer" and a fixed "os"="android". getBaseParams also keeps appType as
 * a raw object, while getCommonParams holds only strings. Each call returns a new map that the
 * caller may extend.
 */
package ad;

import common.StringUtil;
import toolkit.HttpClient;

import com.pelverix.base.SupperApplication;
import com.pelverix.service.SettingService;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片、落地页地址：服务器给出的相对路径（以/开头）补上服务器地址
 */
public class AdParams {

    /**
     * 广告请求的基本参数：设备、渠道、应用类型与版本、系统版本。每次返回新的可改的Map
     */
    public static java.util.Map<String, Object> getBaseParams() {
        java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
        map.put("deviceId", com.pelverix.service.SettingService.getAppDeviceId());
        map.put("channel", com.pelverix.base.SupperApplication.getChannelId());
        map.put("appType", com.pelverix.service.SettingService.getAppType());
        map.put("version", com.pelverix.service.SettingService.getVersionName());
        map.put("osver", android.os.Build.VERSION.RELEASE);
        return map;
    }

    public static String resolveUrl(String url) {
        // Empty values and values that do not start with "/" are returned unchanged, and so is a
        // relative path when no server address is set.
        if (StringUtil.isEmpty(url) || !url.startsWith("/")) {
            return url;
        }
        String base = HttpClient.getServerUrl();
        if (StringUtil.isEmpty(base)) {
            return url;
        }
        // One trailing slash is removed from the base, so base "srv/" plus "/img/a.png" gives
        // "srv/img/a.png" rather than a double slash.
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + url;
    }

    /**
     * @return 公共参数（应用类型、版本、渠道、设备id、系统），每次为新的 Map，调用者可再加
     */
    public static Map<String, String> getCommonParams() {
        Map<String, String> params = new HashMap<String, String>();
        // String.valueOf keeps every value in this map a String, whatever type getAppType returns.
        params.put("appType", String.valueOf(SettingService.getAppType()));
        params.put("appVer", SettingService.getVersionName());
        params.put("channel", SupperApplication.getChannelId());
        params.put("deviceId", SettingService.getAppDeviceId());
        params.put("os", "android");
        return params;
    }
}
