/*
 * Checked exception that carries just the message passed in, with no cause.
 */
package exceptions;

/**
 * 网络请求的错误，不重试（提示为"用户未登录"）
 */
public class NetworkException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkException(String message) {
        super(message);
    }
}
