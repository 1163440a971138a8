/*
 * Serializable API response exposing a numeric status code and a success flag.
 */
package tracking;

import java.io.Serializable;

public class ApiResult<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private int code;
	private boolean success;

	public int getCode() {
		return code;
	}

	public boolean isSuccess() {
		return success;
	}
}
