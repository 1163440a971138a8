/*
 * Keeps reading logs as a JSON array in read_log.json under the app files directory and uploads
 * them in the background. saveReadLog2 appends under a shared lock, sendReadLog2 queues send on a
 * single-thread executor so uploads run one at a time, and send posts a snapshot and then drops
 * exactly that many entries from the front of the file.
 */
package com.pelverix.model;

import common.FileUtil;
import common.GsonUtil;

import com.core.sdk.core.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.pelverix.base.SupperApplication;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import services.ServerApi;

/**
 * 阅读日志：先存到本机文件，再上报服务器；上报成功的从文件中去掉
 */
public class ReadLogSender {

	private static final String tag = "ReadLogSender";

	/**
	 * Guards every read-modify-write of the log file so that saves and trims don't lose each
	 * other's entries.
	 */
	private static final Object lock = new Object();

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * @param send 存下后马上上报
	 */
	public static void saveReadLog2(ReadLog log, boolean send) {
		synchronized (lock) {
			try {
				JsonArray logs = readLogs();
				logs.add(GsonUtil.getGson().toJsonTree(log));
				FileUtil.saveFileForText(getLogFile().getAbsolutePath(), logs.toString());
			} catch (Exception e) {
				Logger.e(tag, "saveReadLog2", e);
			}
		}
		// The upload is started outside the lock, so saving never waits on the network.
		if (send) {
			sendReadLog2();
		}
	}

	/**
	 * 在后台线程上报存下的阅读日志
	 */
	public static void sendReadLog2() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					send();
				} catch (Exception e) {
					Logger.e(tag, "sendReadLog2", e);
				}
			}
		});
	}

	private static void send() throws Exception {
		JsonArray logs;
		synchronized (lock) {
			logs = readLogs();
		}
		if (logs.size() == 0) {
			return;
		}
		User user = AccountUtils.getUser();
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("deviceId", SettingService.getAppDeviceId());
		body.put("userId", user == null ? null : user.getUserID());
		body.put("logs", logs);
		// If the post throws, the file is left untouched and the same logs go out again on the
		// next send.
		ServerApi.post("/read/log", body);
		// 上报期间又存下的日志留在文件里
		synchronized (lock) {
			JsonArray now = readLogs();
			JsonArray rest = new JsonArray();
			// Skips the first logs.size() entries, the ones just posted; for example, with 3 sent
			// and 5 now in the file, indexes 3 and 4 are kept.
			for (int i = logs.size(); i < now.size(); i++) {
				rest.add(now.get(i));
			}
			FileUtil.saveFileForText(getLogFile().getAbsolutePath(), rest.toString());
		}
	}

	private static JsonArray readLogs() throws Exception {
		File file = getLogFile();
		// A missing or empty file reads as no logs rather than as a parse error.
		if (!file.exists() || file.length() == 0) {
			return new JsonArray();
		}
		return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
	}

	private static File getLogFile() {
		return new File(SupperApplication.getInstance().getFilesDir(), "read_log.json");
	}
}
