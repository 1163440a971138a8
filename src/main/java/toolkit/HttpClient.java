/*
 * Builds and runs OkHttp requests against the app server, using one shared client with a 10-second
 * connect timeout and a 20-second read timeout. buildRequest resolves paths that start with "/"
 * against getServerUrl, adds query parameters and, for POST, serializes the body with Gson.
 * execute then runs the call either synchronously or through enqueue.
 */
package toolkit;

import common.GsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 访问应用服务器的HTTP客户端。服务器地址取自设置 server.url（系统属性优先，其次 server.properties）。
 */
public class HttpClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private static String serverUrl;

    public static synchronized String getServerUrl() {
        // The system property is checked on every call and ahead of the cache, so setting it later
        // still takes effect.
        String url = System.getProperty("server.url");
        if (url != null && url.length() > 0) {
            return url;
        }
        // The properties file is read once. A missing file, an IOException or a missing key caches
        // "" and is never retried.
        if (serverUrl == null) {
            Properties p = new Properties();
            try (InputStream in = HttpClient.class.getResourceAsStream("/server.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (IOException ignored) {
            }
            serverUrl = p.getProperty("server.url", "");
        }
        return serverUrl;
    }

    /**
     * @param url    完整地址，或服务器上的路径（以/开头）
     * @param params 查询参数，可为null
     * @param body   POST时以JSON发送的对象，可为null
     */
    public static Request buildRequest(String url, HttpRequest.HttpMethod method, Map<String, String> params, Object body) {
        if (url.startsWith("/")) {
            String base = getServerUrl();
            // One trailing slash is dropped from the base before appending, so a base ending in
            // "/" plus the path "/books" joins with a single slash.
            url = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + url;
        }
        HttpUrl.Builder ub = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                ub.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        Request.Builder rb = new Request.Builder().url(ub.build());
        if (method == HttpRequest.HttpMethod.POST) {
            // A null body is sent as "{}", so a POST always carries a JSON object. GET requests
            // get no body.
            String json = body == null ? "{}" : GsonUtil.getGson().toJson(body);
            rb.post(RequestBody.create(JSON, json));
        }
        return rb.build();
    }

    /**
     * @param callback 为null时同步执行并返回 okhttp3.Response，否则异步执行并返回null
     */
    public static Object execute(Request request, Callback callback) throws IOException {
        // With a callback, the response goes to the callback and the caller receives null.
        if (callback != null) {
            client.newCall(request).enqueue(callback);
            return null;
        }
        return client.newCall(request).execute();
    }
}
