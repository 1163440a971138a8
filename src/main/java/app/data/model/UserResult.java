/*
 * Serializable pair of a UserInfo and an int resultType, both returned as stored with no setters.
 */
package app.data.model;

import java.io.Serializable;

public class UserResult implements Serializable{

	private static final long serialVersionUID=1L;
	
	private UserInfo user;
	
	private int resultType;

	/**
	 * @return the user
	 */
	public UserInfo getUser() {
		return user;
	}

	/**
	 * @return the resultType
	 */
	public int getResultType() {
		return resultType;
	}
}
