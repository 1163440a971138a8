/*
 * Holds the HttpMethod enum that buildRequest checks; only POST gets a body.
 */
package toolkit;

/**
 * 请求的方式
 */
public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}
