/*
 * Account data converted into the app's User model by toUser. Gson reads isVIP from either an
 * "isVIP" or an "isvip" key. toUser passes numbers and booleans as text, e.g. vIPLevelId 3 becomes
 * "3" and isVIP true becomes "true". It stores isNewUser through setFirstName and
 * newUserExpireTime through setEmailAddress.
 */
package app.data.model;

import com.google.gson.annotations.SerializedName;
import com.pelverix.model.User;

import java.io.Serializable;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id, roleId, tel, pwd, name, icon, intro,timeNow,newUserExpireTime;

	@SerializedName(value = "isVIP", alternate = { "isvip" })
	private boolean isVIP;
	
	private boolean isNewUser;
	
	private int gender,goldNum,vIPLevelId;

	private boolean isInstantMessageUser;

	public User toUser() {
		User user = new User();
		user.setUserID(this.id);
		user.setNickName(this.name);
		user.setUserIconURL(this.icon);
		user.setUserRoleID(this.roleId);
		user.setTimeNow(timeNow);
		user.setTel(this.tel);
		user.setLgaxy(this.pwd);
		user.setUserIntro(this.intro);
		user.setAndroidGoldNum(goldNum);
		user.setUserlevelname(vIPLevelId + "");
		user.setIsSubscriber(this.isVIP + "");
		user.setGender(gender+"");
		user.setFirstName(""+isNewUser);
		user.setEmailAddress(newUserExpireTime);
		user.setInstantMessageUser(isInstantMessageUser);
		return user;
	}
}
