/*
 * Single path for calls to the app server. post builds a POST through HttpClient and runs it
 * synchronously. Each failure stage becomes its own exception: an IOException becomes
 * RequestException, a non-2xx status becomes HttpException, a blank body becomes ServiceException,
 * unparsable JSON becomes DataConvertException, and success missing or false becomes
 * ServiceException carrying the server's msg and data in its extras. The typed overload adds Gson
 * decoding and requires data to be present. download reuses the same request and error handling
 * for raw bytes.
 */
package services;

import common.GsonUtil;
import common.StringUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;

import exceptions.DataConvertException;
import exceptions.HttpException;
import exceptions.RequestException;
import exceptions.ServiceException;
import okhttp3.Request;
import okhttp3.Response;
import toolkit.HttpClient;
import toolkit.HttpRequest;

/**
 * 调用应用服务器的接口：POST JSON，应答为 {code, success, msg, data}。
 * 出错时抛出 BaseRoboAsyncTask 能识别的异常：网络 RequestException，状态码 HttpException，
 * 无法解析 DataConvertException，服务器拒绝 ServiceException（"status invalid"/"respStr is empty"）。
 */
public class ServerApi {

    /**
     * @return 应答的 data，没有时为 null
     */
    public static JsonElement post(String path, Object body) throws Exception {
        Request request = HttpClient.buildRequest(path, HttpRequest.HttpMethod.POST, null, body);
        // The resolved URL is captured before execution so that every exception can report it.
        String url = request.url().toString();
        String text;
        Response response;
        try {
            // With a null callback, execute runs synchronously and returns the okhttp Response,
            // hence the cast.
            response = (Response) HttpClient.execute(request, null);
        } catch (IOException e) {
            throw new RequestException(url, e);
        }
        try {
            if (!response.isSuccessful()) {
                throw new HttpException(url, response.code());
            }
            // The body is read inside the try so that the finally close runs only after the text
            // has been taken.
            text = response.body().string();
        } catch (IOException e) {
            throw new RequestException(url, e);
        } finally {
            response.close();
        }
        // The trim check also rejects a body made only of whitespace, which would otherwise fail
        // as a parse error.
        if (StringUtil.isEmpty(text) || text.trim().length() == 0) {
            throw new ServiceException(eventId(path), "respStr is empty", null);
        }
        JsonObject answer;
        try {
            // A body that is valid JSON but not an object also ends here, because getAsJsonObject
            // throws.
            answer = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            throw new DataConvertException(text, e);
        }
        // A missing success field counts as a failure, the same as success false.
        if (!answer.has("success") || !answer.get("success").getAsBoolean()) {
            ServiceException se = new ServiceException(eventId(path), "status invalid", null);
            // msg is read with getAsString, so a non-string msg value is stored as its string
            // form.
            if (answer.has("msg") && !answer.get("msg").isJsonNull()) {
                se.getExtras().put("server_msg", answer.get("msg").getAsString());
            }
            if (answer.has("data") && !answer.get("data").isJsonNull()) {
                // 拒绝时服务器附带的数据（如余额不足时所需的金币），JSON
                se.getExtras().put("server_data", answer.get("data").toString());
            }
            throw se;
        }
        JsonElement data = answer.get("data");
        // JSON null and a missing data field both come back as Java null, so callers check for
        // null only once.
        return data == null || data.isJsonNull() ? null : data;
    }

    /**
     * @return 应答的 data 转成 type；没有 data 时抛出 ServiceException("data empty")
     */
    public static <T> T post(String path, Object body, Type type) throws Exception {
        // Unlike the untyped overload, a missing data field throws here instead of returning null.
        JsonElement data = post(path, body);
        if (data == null) {
            throw new ServiceException(eventId(path), "data empty", null);
        }
        try {
            // A Gson failure is wrapped with the raw data text for the error report.
            return GsonUtil.getGson().fromJson(data, type);
        } catch (Exception e) {
            throw new DataConvertException(data.toString(), e);
        }
    }

    /**
     * GET 一个文件（完整地址，或服务器上以/开头的路径）
     */
    public static byte[] download(String url) throws Exception {
        Request request = HttpClient.buildRequest(url, HttpRequest.HttpMethod.GET, null, null);
        Response response;
        try {
            response = (Response) HttpClient.execute(request, null);
        } catch (IOException e) {
            throw new RequestException(request.url().toString(), e);
        }
        try {
            if (!response.isSuccessful()) {
                throw new HttpException(request.url().toString(), response.code());
            }
            // The whole response body is read into memory before the response is closed.
            return response.body().bytes();
        } catch (IOException e) {
            throw new RequestException(request.url().toString(), e);
        } finally {
            response.close();
        }
    }

    private static String eventId(String path) {
        // Example: "/recharge/order" becomes "api_recharge_order".
        return "api" + path.replace('/', '_');
    }
}
