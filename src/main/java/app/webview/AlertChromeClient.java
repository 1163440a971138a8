/*
 * Chrome client that grants a page's permission requests only when the requesting origin matches
 * pageUrl, and shows JavaScript alert text as a toast while keeping the base class's alert
 * handling.
 */
package app.webview;

import common.NetworkUtil;
import common.ToastUtil;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import browser.BaseWebChromeClient;

import com.core.sdk.core.UITask;
import com.core.sdk.task.TaskManager;

import java.io.Serializable;

public class AlertChromeClient extends BaseWebChromeClient implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 打开的网页地址：只有与它同源的网页能用摄像头、麦克风等
	 */
	private final String pageUrl;

	public AlertChromeClient(String tipInGuest, Class<?> clsInGuest, String pageUrl) {
		super(tipInGuest, clsInGuest);
		this.pageUrl = pageUrl;
	}

	public void onPermissionRequest(final PermissionRequest request) {
		// The decision runs later on the task handler, so the request is answered asynchronously;
		// either all requested resources are granted or none are.
		TaskManager.getTaskHandler().post(new UITask() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public void run() {
				// String.valueOf turns a null origin into "null" instead of throwing.
				if (NetworkUtil.isSameOrigin(pageUrl, String.valueOf(request.getOrigin()))) {
					request.grant(request.getResources());
				} else {
					request.deny();
				}
			}
		});
	}

	public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
		super.onReceivedTouchIconUrl(view, url, precomposed);
	}

	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// The alert text travels as the task's data and is read back with getData.
		TaskManager.getTaskHandler().post(new UITask(view.getContext(),message) {
			public void run() {
				ToastUtil.show(getContext(),(String)getData());
			}
		});
		// The toast is added on top of the base class's alert handling rather than replacing it.
		return super.onJsAlert(view, url, message, result);
	}

	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}

}
