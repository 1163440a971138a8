/*
 * Reads the phone's device identifiers and the MAC address of the active network interface.
 * collectDeviceIds asks TelephonyManager for the MEID and per-slot IMEIs through reflection on
 * Android M and later, and falls back to getDeviceId when that yields nothing. load fills the
 * static deviceIds cache once under a lock and stores a lower-case MD5 of each value beside it;
 * getDeviceIds triggers that load on demand and returns a copy. getMacAddress finds a usable local
 * IP address, looks up its interface and formats the hardware address as hex pairs.
 */
package com.pelverix.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import common.HashUtil;
import common.StringUtil;

import com.core.sdk.core.Logger;
import com.pelverix.base.SupperApplication;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 通过读取手机识别码的工具类
 */
public class DeviceIdUtil implements Serializable {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    private static final String TAG = DeviceIdUtil.class.getSimpleName();

    /**
     * 收集所有设备唯一识别码 此方法目前仅获取IMEI,MEID号
     *
     * @param context 上下文
     * @return 识别码名称到识别码的映射
     */
    private static Map<String, String> collectDeviceIds(Context context) {
        // A LinkedHashMap keeps keys in insertion order: meid, then imei and imei2, or imei alone
        // from the fallback.
        Map<String, String> deviceIds = new LinkedHashMap<String, String>();
        TelephonyManager tm = null;
        try {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a telephony service the result is an empty map, never null.
        if (tm == null) {
            return deviceIds;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String methodGetMeid = "getMeid";
            try {
                // getMeid is looked up by reflection; any failure only skips the MEID, and a null
                // result is still stored under "meid", which makes the map non-empty.
                Method method = TelephonyManager.class.getDeclaredMethod(methodGetMeid);
                method.setAccessible(true);
                String meidStr = (String) method.invoke(tm);
                deviceIds.put("meid", meidStr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // One IMEI is read per slot, up to getPhoneCount; empty values are skipped, and
                // numeric ones are also parsed as BigInteger.
                int pc = tm.getPhoneCount();
                String methodGetImei = "getImei";
                Method method = TelephonyManager.class.getDeclaredMethod(methodGetImei, int.class);
                method.setAccessible(true);
                List<BigInteger> imeiList = new ArrayList<BigInteger>();
                List<String> imeiRawList = new ArrayList<String>();
                for (int imeiIndex = 0; imeiIndex < pc; imeiIndex++) {
                    String imei = (String) method.invoke(tm, imeiIndex);
                    if (StringUtil.isEmpty(imei)) {
                        continue;
                    }
                    if (imei.matches("\\d+")) {
                        BigInteger bint = new BigInteger(imei);
                        imeiList.add(bint);
                    }
                    imeiRawList.add(imei);
                }
                // Sorting happens only when every slot returned a numeric IMEI; for example, slots
                // giving "20" and "10" store imei=10 and imei2=20, while any empty or non-numeric
                // value keeps the raw slot order.
                if (imeiList.size() == pc) {// 全部为数字才去排序
                    Collections.sort(imeiList);
                    // Only the first two entries are stored, so any further slots are dropped.
                    for (int i = 0; i < imeiList.size(); i++) {
                        if (i == 0) {
                            deviceIds.put("imei", imeiList.get(i).toString());
                        } else if (i == 1) {
                            deviceIds.put("imei2", imeiList.get(i).toString());
                        }
                    }
                } else {
                    for (int i = 0; i < imeiRawList.size(); i++) {
                        if (i == 0) {
                            deviceIds.put("imei", imeiRawList.get(i));
                        } else if (i == 1) {
                            deviceIds.put("imei2", imeiRawList.get(i));
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The older getDeviceId is tried only when nothing was stored above; on M and later it
        // also needs READ_PHONE_STATE to be granted.
        if (deviceIds.size() == 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                        // 包含此权限
                        String imei = tm.getDeviceId();
                        if (StringUtil.isNotEmpty(imei)) {
                            deviceIds.put("imei", imei);
                        }
                    }
                } else {
                    String imei = tm.getDeviceId();
                    if (StringUtil.isNotEmpty(imei)) {
                        deviceIds.put("imei", imei);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceIds;
    }

    private DeviceIdUtil() {
    }

    /**
     * 缓存的设备识别码
     */
    private static final Map<String, String> deviceIds = new HashMap<String, String>();
    // 设备识别码的小写MD5
    private static final Map<String, String> md5Ids = new HashMap<String, String>();
    private static final Object lock = new Object();
    /**
     * Set after the first load attempt, even a failed or empty one, so ensureLoaded does not call
     * load again.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean(false);

    private static void ensureLoaded() {
        if (loaded.get() == false) {
            load();
        }
    }

    /**
     * Collection runs only while the cache is empty, and that is checked inside the lock, so
     * concurrent callers collect at most once; a direct call can retry after an empty result,
     * because the loaded flag is not consulted here.
     */
    public static void load() {
        synchronized (lock) {
            try {
                if (deviceIds.size() == 0) {
                    // The local map shadows the static cache, which is written through the class
                    // name below.
                    Map<String, String> deviceIds = DeviceIdUtil.collectDeviceIds(SupperApplication.getInstance());

                    for (Map.Entry<String, String> k : deviceIds.entrySet()) {
                        String key = k.getKey();
                        String value = k.getValue();
                        DeviceIdUtil.deviceIds.put(key, value);
                        // md5Ids keeps the lower-case MD5 of each non-null value under the same key.
                        if (value != null) {
                            md5Ids.put(key, HashUtil.toMd5(value).toLowerCase());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                loaded.set(true);
            }
        }
    }

    /**
     * Returns a fresh HashMap, so callers can change it without touching the cache; after the
     * first attempt, an empty cache is not collected again here.
     */
    public static Map<String, String> getDeviceIds() {
        Map<String, String> deviceIds = new HashMap<String, String>();
        if (DeviceIdUtil.deviceIds.size() == 0) {
            ensureLoaded();
        }
        if (DeviceIdUtil.deviceIds.size() > 0) {
            deviceIds.putAll(DeviceIdUtil.deviceIds);
        }
        return deviceIds;
    }

    /**
     * 获取本机当前网络接口的MAC地址
     *
     * @return 没有则为null
     */
    public static String getMacAddress() {
        // Returns null when no IP address is found, or when the lookup or formatting throws, for
        // example when no interface owns the address.
        String ip = getLocalIpAddress();
        String mac = null;
        if (!StringUtil.isEmpty(ip)) {
            try {
                mac = toMacString(NetworkInterface.getByInetAddress(InetAddress.getByName(ip)).getHardwareAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mac;
    }

    /**
     * Each byte becomes two lower-case hex digits, and bytes are joined by colons: {0x0A, 0xFF}
     * gives "0a:ff". Masking with 0xFF stops a negative byte from turning into eight hex digits.
     */
    private static String toMacString(byte[] mac) {
        StringBuilder sb = new StringBuilder(mac.length);
        int len = mac.length;
        for (int i = 0; i < len; i++) {
            String s = Integer.toHexString(mac[i] & 0XFF);
            if (s.length() == 1)
                sb.append("0").append(s);
            else
                sb.append(s);
            if (i != len - 1)
                sb.append(":");
        }
        return sb.toString();
    }

    /**
     * Returns the first address on an up, non-loopback, non-virtual interface that is neither
     * loopback nor link-local; it may be IPv4 or IPv6, depending on enumeration order. Errors are
     * logged and give null.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();

                if (intf.isLoopback() || intf.isVirtual() || intf.isUp() == false) {
                    continue;
                }

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()) {
                        continue;
                    }
                    return inetAddress.getHostAddress();
                }
            }
        } catch (Exception ex) {
            Logger.e(TAG, "err:", ex);
        }
        return null;
    }

}
