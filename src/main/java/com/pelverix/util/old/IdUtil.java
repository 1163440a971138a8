/*
 * Creates random device ids and tests whether a hardware id string is usable.
 */
package com.pelverix.util.old;

import java.util.UUID;

/**
 * 设备id与设备键
 */
public class IdUtil {

	/**
	 * 新的设备id：32位十六进制随机串
	 */
	public static String createDeviceId() {
		// A random UUID without its dashes: 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 可用的id（如网卡地址）：非空，不全为0，也不是系统给不出真实地址时的 02:00:00:00:00:00
	 */
	public static boolean isValid(String id) {
		if (id == null) {
			return false;
		}
		// Separators are removed first, so "00:00:00:00:00:00" becomes "000000000000" and fails
		// the zero loop, while "02:00:00:00:00:00" matches the literal.
		String s = id.trim().replace(":", "").replace("-", "");
		if (s.length() == 0 || s.equalsIgnoreCase("unknown") || s.equals("020000000000")) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '0') {
				return true;
			}
		}
		return false;
	}
}
