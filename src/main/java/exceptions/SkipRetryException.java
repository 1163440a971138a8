package exceptions;

/**
 * 不需要重试、也不需要提示的错误
 */
public class SkipRetryException extends Exception {

    private static final long serialVersionUID = 1L;

    public SkipRetryException(String message) {
        super(message);
    }
}
