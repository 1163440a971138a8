package com.pelverix.util;

import android.content.Context;
import android.content.SharedPreferences;

import common.GsonUtil;
import common.StringUtil;

import com.pelverix.model.User;

/**
 * 账户与设置的本地存储（SharedPreferences），应用启动时 init
 */
public class AccountUtils {

	private static final String PREFS_NAME = "account_utils";

	private static final String KEY_LOGIN_USER = "login_user";

	private static volatile SharedPreferences prefs = null;

	public static void init(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 记下当前登录的用户
	 */
	public static void saveUser(User user) {
		prefs.edit().putString(KEY_LOGIN_USER, GsonUtil.getGson().toJson(user)).apply();
	}

	/**
	 * @return saveUser 记下的用户，没有时为 null
	 */
	public static User getLoginUser() {
		String json = prefs.getString(KEY_LOGIN_USER, null);
		if (StringUtil.isEmpty(json)) {
			return null;
		}
		return GsonUtil.getGson().fromJson(json, User.class);
	}

	/**
	 * 查不到用户时用的空白用户（没有 id、平台和金币）
	 */
	public static User getDefaultUser() {
		return new User();
	}
}
