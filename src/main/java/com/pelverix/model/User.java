/*
 * ORMLite row for the account in table _user, keyed by userID, holding profile, balances and the
 * login platform. The static helpers fetch the current user through AccountUtils.getUser on each
 * call and compare globalFreeEndTime with the device clock. globalFreeEndTime has no
 * DatabaseField, so ORMLite never stores it, and a user loaded from the table has it at 0, which
 * counts as no free period.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 用户，存于表 _user
 */
@DatabaseTable(tableName = "_user")
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primary key, and also the fallback display name in getTempNickNameBy.
	 */
	@DatabaseField(columnName = "userID", id = true)
	private String userID;

	@DatabaseField(columnName = "nickName")
	private String nickName;

	@DatabaseField(columnName = "userIconURL")
	private String userIconURL;

	@DatabaseField(columnName = "userRoleID")
	private String userRoleID;

	@DatabaseField(columnName = "timeNow")
	private String timeNow;

	@DatabaseField(columnName = "tel")
	private String tel;

	/**
	 * 登录密码
	 */
	@DatabaseField(columnName = "lgaxy")
	private String lgaxy;

	@DatabaseField(columnName = "userIntro")
	private String userIntro;

	/**
	 * 金币数
	 */
	@DatabaseField(columnName = "androidGoldNum")
	private int androidGoldNum;

	/**
	 * 代金券数
	 */
	@DatabaseField(columnName = "coupon")
	private int coupon;

	@DatabaseField(columnName = "userlevelname")
	private String userlevelname;

	/**
	 * Stored as a string rather than a boolean and only written here; nothing in this class reads
	 * it.
	 */
	@DatabaseField(columnName = "isSubscriber")
	private String isSubscriber;

	@DatabaseField(columnName = "gender")
	private String gender;

	@DatabaseField(columnName = "firstName")
	private String firstName;

	@DatabaseField(columnName = "emailAddress")
	private String emailAddress;

	@DatabaseField(columnName = "instantMessageUser")
	private boolean instantMessageUser;

	/**
	 * 登录平台
	 */
	@DatabaseField(columnName = "platform")
	private String platform;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserIconURL() {
		return userIconURL;
	}

	public void setUserIconURL(String userIconURL) {
		this.userIconURL = userIconURL;
	}

	public void setUserRoleID(String userRoleID) {
		this.userRoleID = userRoleID;
	}

	public void setTimeNow(String timeNow) {
		this.timeNow = timeNow;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getLgaxy() {
		return lgaxy;
	}

	public void setLgaxy(String lgaxy) {
		this.lgaxy = lgaxy;
	}

	public void setUserIntro(String userIntro) {
		this.userIntro = userIntro;
	}

	public int getAndroidGoldNum() {
		return androidGoldNum;
	}

	public void setAndroidGoldNum(int androidGoldNum) {
		this.androidGoldNum = androidGoldNum;
	}

	public int getCoupon() {
		return coupon;
	}

	public void setCoupon(int coupon) {
		this.coupon = coupon;
	}

	public void setUserlevelname(String userlevelname) {
		this.userlevelname = userlevelname;
	}

	public void setIsSubscriber(String isSubscriber) {
		this.isSubscriber = isSubscriber;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setInstantMessageUser(boolean instantMessageUser) {
		this.instantMessageUser = instantMessageUser;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/**
	 * 临时用户：未经任何平台登录，由设备自动注册
	 */
	public boolean isTempUser() {
		// Null and empty platform both count as temporary, so setting the platform to "" makes a
		// user temporary.
		return platform == null || platform.length() == 0;
	}

	/**
	 * 全站免费到期的时间（毫秒，服务器给出，不存表）
	 */
	private long globalFreeEndTime;

	/**
	 * @return 当前登录的用户正在全站免费期内
	 */
	public static boolean hasGlobalFree() {
		// Fetches the current user on each call, and a null user means no free period.
		User user = com.pelverix.util.AccountUtils.getUser();
		// The end must be strictly after now: at the exact end millisecond the free period is
		// already over.
		return user != null && user.globalFreeEndTime > System.currentTimeMillis();
	}

	/**
	 * @return 显示用的昵称，没有昵称时为用户id
	 */
	public String getTempNickNameBy() {
		// An empty nickname falls back as well, not just a null one, and userID may itself be
		// null.
		return nickName != null && nickName.length() > 0 ? nickName : userID;
	}

	/**
	 * @return 全站免费的截止时间（yyyy-MM-dd HH:mm），不在免费期内时为 ""
	 */
	public static String getFreeTimeOnGlobalFree() {
		User user = com.pelverix.util.AccountUtils.getUser();
		// The inverse of the hasGlobalFree test, so the two agree for the same clock reading.
		if (user == null || user.globalFreeEndTime <= System.currentTimeMillis()) {
			return "";
		}
		// Formats the end time through DateUtil2 to the minute, so seconds are dropped from the
		// text shown.
		return "截止 " + common.DateUtil2.formatDate(user.globalFreeEndTime, "yyyy-MM-dd HH:mm");
	}
}
