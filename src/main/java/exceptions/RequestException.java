/*
 * Checked exception that stores the URL and the original exception twice: through super as message
 * and cause, and in its own fields for the getters.
 */
package exceptions;

/**
 * 请求失败：请求地址和原始异常
 */
public class RequestException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final Exception err;

    public RequestException(String url, Exception err) {
        super(url, err);
        this.url = url;
        this.err = err;
    }

    public String getUrl() {
        return url;
    }

    public Exception getErr() {
        return err;
    }
}
