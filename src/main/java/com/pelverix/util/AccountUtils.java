/*
 * Holds the app's persistent per-device settings in one SharedPreferences file. init must be
 * called before any method that reads prefs directly, or those calls throw. The helpers getInt,
 * getBoolean and put, and a few other readers, instead fall back to defaults or skip the write
 * while prefs is null. Objects such as the user and server configs are stored as Gson JSON
 * strings. getUploadConfig also keeps a cached copy in memory, which saveUploadConfig replaces
 * before persisting.
 */
package com.pelverix.util;

import android.content.Context;
import android.content.SharedPreferences;

import ads.AdPlacements;

import common.GsonUtil;
import common.StringUtil;

import com.pelverix.model.UploadConfig;
import com.pelverix.model.User;

/**
 * 账户与设置的本地存储（SharedPreferences），应用启动时 init
 */
public class AccountUtils {

	private static final String PREFS_NAME = "account_utils";

	private static final String KEY_LOGIN_USER = "login_user";

	/**
	 * Volatile so the instance set by init is visible to every thread that reads settings
	 * afterwards.
	 */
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
	public static User getUser() {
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

	/**
	 * Filled lazily by getUploadConfig and replaced by saveUploadConfig; both are synchronized, so
	 * they share this cache safely.
	 */
	private static UploadConfig uploadConfig;

	/**
	 * @return 服务器下发的配置；未下发时为默认配置
	 */
	public static synchronized UploadConfig getUploadConfig() {
		if (uploadConfig == null) {
			String json = prefs == null ? null : prefs.getString("upload_config", null);
			// With no stored JSON, or before init, a default UploadConfig is cached. That default
			// stays in use until saveUploadConfig is called, even if init runs later.
			uploadConfig = StringUtil.isEmpty(json) ? new UploadConfig() : GsonUtil.getGson().fromJson(json, UploadConfig.class);
		}
		return uploadConfig;
	}

	public static synchronized void saveUploadConfig(UploadConfig config) {
		uploadConfig = config;
		prefs.edit().putString("upload_config", GsonUtil.getGson().toJson(config)).apply();
	}

	/**
	 * 首次打开：还没有记下安装时间
	 */
	public static boolean isFirstOpen() {
		return getInstallTime() <= 0;
	}

	/**
	 * 新用户：安装不满一天
	 */
	public static boolean isNewUser() {
		long installTime = getInstallTime();
		// Example: installed 23 hours ago gives true, 25 hours ago gives false. A missing install
		// time also counts as a new user.
		return installTime <= 0 || System.currentTimeMillis() - installTime < 24L * 60 * 60 * 1000;
	}

	public static long getInstallTime() {
		return prefs.getLong("install_time", 0);
	}

	public static void saveInstallTime() {
		prefs.edit().putLong("install_time", System.currentTimeMillis()).apply();
	}

	public static String getSavedChannel() {
		return prefs.getString("channel", null);
	}

	public static void saveChannel(String channel) {
		prefs.edit().putString("channel", channel).apply();
	}

	/**
	 * 记下是否已选过阅读偏好
	 *
	 * @param reason 在哪里选的
	 */
	public static void setHobbyChosen(boolean chosen, String reason) {
		prefs.edit().putBoolean("hobby_chosen", chosen).putString("hobby_chosen_reason", reason).apply();
	}

	public static boolean isPreferenceSelected() {
		return prefs.getBoolean("hobby_chosen", false);
	}

	public static void saveHobbyId(int hobbyId) {
		prefs.edit().putInt("hobby_id", hobbyId).apply();
	}

	/**
	 * @return 所选偏好（1男生 2女生），未选时为0
	 */
	public static int getBookClassId() {
		return prefs.getInt("hobby_id", 0);
	}

	public static boolean isPushEnabled() {
		return prefs.getBoolean("push_enabled", true);
	}

	/**
	 * 记下已上报推送令牌的设备id
	 */
	public static void saveUploadedDeviceId(String deviceId) {
		prefs.edit().putString("uploaded_device_id", deviceId).apply();
	}

	public static String getSavedDeviceId() {
		return prefs.getString("device_id", null);
	}

	public static void saveDeviceId(String deviceId) {
		prefs.edit().putString("device_id", deviceId).apply();
	}

	public static String getSavedDeviceKey() {
		return prefs.getString("device_key", null);
	}

	public static void saveDeviceKey(String deviceKey) {
		prefs.edit().putString("device_key", deviceKey).apply();
	}

	public static int getPermissionRequestCount() {
		return prefs.getInt("permission_request_count", 0);
	}

	/**
	 * 又一次请求权限：次数加一
	 *
	 * @return 这是第几次请求
	 */
	public static int getPermissionRequestIndex() {
		// Example: a stored count of 2 is written back as 3, and 3 is returned; the first call
		// ever returns 1.
		int index = getPermissionRequestCount() + 1;
		prefs.edit().putInt("permission_request_count", index).apply();
		return index;
	}

	public static boolean isShiTuRegistered() {
		return prefs.getBoolean("shi_tu_registered", false);
	}

	public static void setShiTuRegistered() {
		prefs.edit().putBoolean("shi_tu_registered", true).apply();
	}

	public static void setShareSdkFailed(String failed) {
		prefs.edit().putString("share_sdk_failed", failed).apply();
	}

	public static long getLastEnterAppTime() {
		return prefs.getLong("last_enter_app_time", 0);
	}

	public static void saveLastEnterAppTime(String userId, long time) {
		prefs.edit().putLong("last_enter_app_time", time).putString("last_enter_app_user", userId).apply();
	}

	// ---- 购买 ----

	/**
	 * @return 看视频解锁章节的配置（ResetVideoTask 从服务器取来），没有时为null
	 */
	public static com.pelverix.model.ChapterUnlockConfig getChapterUnlockConfig() {
		String json = prefs.getString("chapter_unlock_config", null);
		return StringUtil.isEmpty(json) ? null : GsonUtil.getGson().fromJson(json, com.pelverix.model.ChapterUnlockConfig.class);
	}

	public static void saveChapterUnlockConfig(com.pelverix.model.ChapterUnlockConfig config) {
		prefs.edit().putString("chapter_unlock_config", config == null ? null : GsonUtil.getGson().toJson(config)).apply();
	}

	/**
	 * @return 当前用户的VIP信息，没有时为null
	 */
	public static com.pelverix.model.VipInfo getVipInfo() {
		String json = prefs.getString("vip_info", null);
		return StringUtil.isEmpty(json) ? null : GsonUtil.getGson().fromJson(json, com.pelverix.model.VipInfo.class);
	}

	public static void saveVipInfo(com.pelverix.model.VipInfo vipInfo) {
		prefs.edit().putString("vip_info", vipInfo == null ? null : GsonUtil.getGson().toJson(vipInfo)).apply();
	}

	/**
	 * @return 各广告位的配置，未下发时为null
	 */
	public static AdPlacements getAdPlacements() {
		String json = prefs.getString("ad_placements", null);
		return StringUtil.isEmpty(json) ? null : GsonUtil.getGson().fromJson(json, AdPlacements.class);
	}

	public static void saveAdPlacements(AdPlacements placements) {
		prefs.edit().putString("ad_placements", GsonUtil.getGson().toJson(placements)).apply();
	}

	// ---- 书架 ----

	/**
	 * @return 已用 init 打开本地存储
	 */
	public static boolean isInitialized() {
		return prefs != null;
	}

	/**
	 * @return 书架等待 init 的最多次数（每次 100 毫秒）
	 */
	public static int getInitCount() {
		return 50;
	}

	private static int getInt(String key, int def) {
		return prefs == null ? def : prefs.getInt(key, def);
	}

	private static boolean getBoolean(String key, boolean def) {
		return prefs == null ? def : prefs.getBoolean(key, def);
	}

	/**
	 * Picks the typed editor method from the value's runtime class. Any other type, such as
	 * String, is stored through String.valueOf, and null is stored as a null string.
	 */
	private static void put(String key, Object value) {
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, value == null ? null : String.valueOf(value));
		}
		editor.apply();
	}

	/**
	 * @return 最后打开的书的id，没有时为 ""
	 */
	public static String getLastBookId() {
		String id = prefs == null ? null : prefs.getString("last_book_id", null);
		return id == null ? "" : id;
	}

	public static void setLastBookId(String bookId) {
		put("last_book_id", bookId);
	}

	/**
	 * 书架的排序：4 最近阅读（默认），1 书名，3 最近下载，2 作者
	 */
	public static int getBookShelfSortType() {
		return getInt("book_shelf_sort_type", 4);
	}

	public static void saveSortType(int sortType) {
		put("book_shelf_sort_type", sortType);
	}

	/**
	 * 书架样式，默认 0
	 */
	public static int getShelfStyle() {
		return getInt("shelf_style", 0);
	}

	/**
	 * 书城选中的频道
	 */
	public static int getCityId() {
		return getInt("city_id", 0);
	}

	/**
	 * 用户关了书架横幅：记下关的时间
	 */
	public static void setShelfBannerClosed() {
		put("shelf_banner_closed_time", System.currentTimeMillis());
	}

	/**
	 * 消息中心有提示
	 */
	public static boolean hasReadPointTip() {
		return getBoolean("read_point_tip", false);
	}

	/**
	 * 有新的未读消息
	 */
	public static boolean hasNewReadPoint() {
		return getBoolean("new_read_point", false);
	}

	public static boolean shouldShowRecordGuide() {
		return getBoolean("show_record_guide", true);
	}

	public static void setShowRecordGuide(boolean show) {
		put("show_record_guide", show);
	}

	public static boolean isNewYearTip() {
		return getBoolean("new_year_tip", false);
	}

	public static void setNewYearTip(boolean tip) {
		put("new_year_tip", tip);
	}

	public static boolean isFeedGuideStep1Shown() {
		return getBoolean("feed_guide_step1", false);
	}

	public static void setFeedGuideStep1Shown(boolean shown) {
		put("feed_guide_step1", shown);
	}

	public static boolean isFeedGuideStep2Shown() {
		return getBoolean("feed_guide_step2", false);
	}

	public static void setFeedGuideStep2Shown(boolean shown) {
		put("feed_guide_step2", shown);
	}

	/**
	 * @return 今天第一次用到它的时间（当天首次进入）
	 */
	public static long getFirstEnterTime() {
		long now = System.currentTimeMillis();
		long first = prefs == null ? 0 : prefs.getLong("first_enter_time", 0);
		// Resets to now when nothing is stored or the stored time falls on a different day. The
		// first call each day therefore fixes that day's value, and later calls return it.
		if (first <= 0 || !common.DateUtil2.isSameDay(new java.util.Date(first), new java.util.Date(now))) {
			first = now;
			put("first_enter_time", first);
		}
		return first;
	}

	/**
	 * @return 所选的阅读偏好（saveHobbyId 所记），未选时为0
	 */
	public static int getHobbyId() {
		// Reads the same hobby_id key as getBookClassId.
		return getBookClassId();
	}

	// ---- 阅读界面 ----

	/**
	 * @return 亮度遮罩的透明度（0 最亮，0.5 最暗）
	 */
	public static float getBrightnessAlpha() {
		return prefs.getFloat("reader_brightness_alpha", 0f);
	}

	public static void saveBrightnessAlpha(float alpha) {
		prefs.edit().putFloat("reader_brightness_alpha", alpha).apply();
	}

	/**
	 * 记下护眼模式已打开
	 */
	public static void setEyeModeOpened(boolean opened) {
		prefs.edit().putBoolean("eye_mode_opened", opened).apply();
	}

	/**
	 * 离开阅读界面时遮罩的透明度
	 */
	public static void saveTopPanelAlpha(float alpha) {
		// Writes the same key as saveBrightnessAlpha, so it overwrites the reader brightness
		// alpha.
		saveBrightnessAlpha(alpha);
	}

	/**
	 * @return 朗读语速，0..100，默认 50
	 */
	public static int getSpeechSpeed() {
		return prefs.getInt("speech_speed", 50);
	}

	public static void saveSpeechSpeed(int speed) {
		prefs.edit().putInt("speech_speed", speed).apply();
	}

	/**
	 * @return 最近一次的默认发音人
	 */
	public static String getCurrentSpeaker() {
		return prefs.getString("current_speaker", null);
	}

	public static void setCurrentSpeaker(String speaker) {
		prefs.edit().putString("current_speaker", speaker).apply();
	}

	/**
	 * 记下用过的发音人（朗读面板上显示的几位），新的排在前面，不重复
	 */
	public static void saveSpeaker(String speaker) {
		if (StringUtil.isEmpty(speaker)) {
			return;
		}
		java.util.List<String> list = getSpeakerList();
		// Removing first and then inserting at index 0 moves an existing name to the front.
		// Example: list [a, b], save b, result [b, a].
		list.remove(speaker);
		list.add(0, speaker);
		// Names are joined with commas, so a name containing a comma would come back as two
		// entries.
		prefs.edit().putString("speaker_list", android.text.TextUtils.join(",", list)).apply();
	}

	/**
	 * @return 用过的发音人（新的在前），可修改的新列表
	 */
	public static java.util.List<String> getSpeakerList() {
		java.util.List<String> list = new java.util.ArrayList<String>();
		String saved = prefs.getString("speaker_list", "");
		// Splitting "" yields one empty string, which the isEmpty check drops, so an empty store
		// gives an empty list.
		for (String name : saved.split(",")) {
			if (!StringUtil.isEmpty(name)) {
				list.add(name);
			}
		}
		return list;
	}

	/**
	 * @return 以发音人为键和值的表，便于查有没有
	 */
	public static java.util.Map<String, String> buildSpeakerMap(java.util.List<String> speakers) {
		// A null input gives an empty map.
		java.util.Map<String, String> map = new java.util.HashMap<String, String>();
		if (speakers != null) {
			for (String name : speakers) {
				map.put(name, name);
			}
		}
		return map;
	}

	/**
	 * @return 单章购买时可打开新的购买页（服务器配置 purchasePage 为 1）
	 */
	public static boolean isPurchasePageEnabled() {
		UploadConfig config = getUploadConfig();
		// The check is true only when the cached or default config reports purchasePage equal to
		// 1.
		return config != null && config.getPurchasePage() == 1;
	}

	/**
	 * 阅读界面的折扣入口被关掉了（当天不再显示）
	 */
	public static void markDiscountEntryClosed() {
		// Stores today's date as yyyy-MM-dd. shouldHideDiscount compares against this string, so
		// the entry shows again automatically on the next calendar day.
		prefs.edit().putString("discount_entry_closed", common.DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd")).apply();
	}

	/**
	 * @return 今天关过折扣入口
	 */
	public static boolean shouldHideDiscount() {
		String today = common.DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
		return today.equals(prefs.getString("discount_entry_closed", null));
	}

	/**
	 * 记下从阅读界面放入书架的书
	 */
	public static void recordBookAddedToShelf(String bookId) {
		if (!StringUtil.isEmpty(bookId)) {
			// The key is made per book, so each book keeps its own latest add time.
			prefs.edit().putLong("shelf_added_" + bookId, System.currentTimeMillis()).apply();
		}
	}
}
