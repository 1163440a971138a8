/*
 * Serializable pair of a token string and its creation time in milliseconds; only createTime has a
 * setter.
 */
package app.data.model;

import java.io.Serializable;

public class TokenInfo implements Serializable {

	/**
	 * 令牌
	 */
	private String token;

	private long createTime;

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @return 令牌生成的时间（毫秒）
	 */
	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
