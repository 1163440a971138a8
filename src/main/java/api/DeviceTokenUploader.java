/*
 * A shared instance that sends four kinds of report. Each method builds a body and passes it to
 * post, which sends a POST to a server-relative path through HttpClient. post throws IOException
 * on a non-2xx status, parses the reply as ApiResult, and returns whether it reports success.
 */
package api;

import common.GsonUtil;

import com.pelverix.base.SupperApplication;
import com.pelverix.model.ErrorReport;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.model.PurchaseRecord;
import okhttp3.Response;
import toolkit.HttpClient;
import toolkit.HttpRequest;
import tracking.ApiResult;
import tracking.StatBase;
import tracking.StatRecord;
import tracking.StatUpload;

/**
 * 向服务器上报：设备推送令牌、统计记录、购买记录、错误报告
 */
public class DeviceTokenUploader {

	/**
	 * Created eagerly and holds no state, so getInstance always returns the same object.
	 */
	private static final DeviceTokenUploader instance = new DeviceTokenUploader();

	public static DeviceTokenUploader getInstance() {
		return instance;
	}

	/**
	 * @return 服务器是否接收
	 */
	public boolean upload(int deviceType, boolean pushEnabled) throws IOException {
		Map<String, Object> body = new HashMap<>();
		body.put("deviceType", deviceType);
		body.put("pushEnabled", pushEnabled);
		body.put("deviceId", SettingService.getAppDeviceId());
		// 有系统推送应用的手机用厂商（OPPO）推送，令牌是它的注册id；别处是友盟的令牌
		body.put("deviceToken", AppUtils.useThirdPartyPush(SupperApplication.getInstance()) ? SupperApplication.cachedValue : SupperApplication.getDeviceToken());
		return post("/device/token", body);
	}

	/**
	 * @return 服务器是否接收；网络或服务器出错时抛出异常
	 */
	public boolean uploadStatRecords(List<StatRecord> records) throws Exception {
		StatUpload upload = new StatUpload();
		// Each batch of records goes together with the StatBase.current() snapshot taken at upload
		// time.
		upload.setBase(StatBase.current());
		upload.setRecords(records);
		return post("/stat/upload", upload);
	}

	public boolean uploadPurchaseRecord(PurchaseRecord record) throws IOException {
		return post("/purchase/record", record);
	}

	public boolean uploadErrorReport(ErrorReport report, String bookId) throws IOException {
		Map<String, Object> body = new HashMap<>();
		body.put("bookId", bookId);
		body.put("report", report);
		return post("/error/report", body);
	}

	private boolean post(String path, Object body) throws IOException {
		// try-with-resources closes the OkHttp Response, and with it the body, on every path,
		// including the exception path.
		try (Response response = (Response) HttpClient.execute(HttpClient.buildRequest(path, HttpRequest.HttpMethod.POST, null, body), null)) {
			if (!response.isSuccessful()) {
				throw new IOException("HTTP " + response.code() + " " + path);
			}
			ApiResult<?> result = GsonUtil.getGson().fromJson(response.body().string(), ApiResult.class);
			// An empty body makes Gson return null, and that counts as not accepted rather than as
			// an error.
			return result != null && result.isSuccess();
		}
	}
}
