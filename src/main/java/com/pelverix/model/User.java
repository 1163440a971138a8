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
}
