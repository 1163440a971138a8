/*
 * Checked exception that pairs a message with an ErrorCode, so handlers can branch on the code
 * instead of parsing the text.
 */
package exceptions;

/**
 * 带错误码的异常
 */
public class CodedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode code;

    public CodedException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
