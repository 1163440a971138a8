/*
 * Checked exception with only a message and no cause.
 */
package exceptions;

/**
 * 致命错误，不重试
 */
public class FatalException extends Exception {

    private static final long serialVersionUID = 1L;

    public FatalException(String message) {
        super(message);
    }
}
