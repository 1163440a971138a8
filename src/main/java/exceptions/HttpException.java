/*
 * Checked exception that keeps the status code apart from the message, so handlers can test it as
 * a number, e.g. getResponseCode() == 404.
 */
package exceptions;

/**
 * HTTP 状态码不是成功；消息是请求地址
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public HttpException(String url, int responseCode) {
        super(url);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
