/*
 * Runs a UnionPay payment from a Bundle order and reports the outcome to a PayListener. startPay
 * launches the plugin and, if the plugin is missing or outdated, shows a dialog that offers to
 * install it. onActivityResult later reads the pay_result extra and calls onPaySuc or onPayFail.
 * The listener stored by setListener is the only state the two steps share, and with a null
 * listener the results are dropped without notice.
 */
package com.soltebex.pay.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.unionpay.UPPayAssistEx;
import com.soltebex.pay.BasePay;
import com.soltebex.pay.PayListener;

public class PayImplByUnionPay extends BasePay {

    /**
     * These are compared against the code returned by UPPayAssistEx.startPay; -1 and 2 trigger the
     * install prompt.
     */
    public static final int PLUGIN_NOT_INSTALLED = -1;
    public static final int PLUGIN_NEED_UPGRADE = 2;
    public static final int PLUGIN_VALID = 0;

	private PayListener mPayListener;

	public PayImplByUnionPay(Activity activity) {
		super(activity);
	}

	@Override
	public void setParams(Object... params) {
	}

	@Override
	public void setListener(PayListener listener) {
		mPayListener = listener;
	}

	@Override
	public Object startPay(Object order) {
		// Returns null rather than a plugin code when there is no order or no host activity.
		if (order == null || getActivity() == null) {
			return null;
		}
		// The order must be a Bundle that carries the string extras tn and serverMode; any other
		// type throws.
		if (!(order instanceof Bundle)) {
			throw new IllegalArgumentException("start UnionPay must pass Bundle instance");
		}
		@SuppressWarnings("UnnecessaryLocalVariable")
        Bundle acceptOrder = (Bundle) order;
		String tn = acceptOrder.getString("tn");
		String serverMode = acceptOrder.getString("serverMode");
		int ret = UPPayAssistEx.startPay(getActivity(), null, null, tn, serverMode);
		if (ret == PLUGIN_NEED_UPGRADE || ret == PLUGIN_NOT_INSTALLED) {// 需要重新安装控件
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示");
			builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
			// The negative button carries the confirm label and starts the plugin install, while
			// the positive button only dismisses the dialog.
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UPPayAssistEx.installUPPayPlugin(getActivity());
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		// The raw plugin code is returned whether or not the dialog was shown, for example 2 when
		// an upgrade is needed.
		return ret;
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	private static final String R_SUCCESS = "success";
	private static final String R_FAIL = "fail";
	private static final String R_CANCEL = "cancel";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without extras, neither listener callback is called.
		if (data == null || data.getExtras() == null) {
			return;
		}
		String str = data.getExtras().getString("pay_result");
		String msg = "";
		boolean success = false;
		// The comparisons ignore case; a missing or unknown status leaves msg empty and is
		// reported as a failure.
		if (str != null) {
			if (str.equalsIgnoreCase(R_SUCCESS)) {
				// A success status without result_data stays unsuccessful, so handlePayFailed
				// receives an empty message.
				if (data.hasExtra("result_data")) {
					String result = data.getExtras().getString("result_data");
					if (verify(result)) {
						msg = "支付成功！";
					} else {
						msg = "支付成功，验证签名失败！";
					}
					success = true;
				}

			} else if (str.equalsIgnoreCase(R_FAIL)) {
				msg = "支付失败！ ";
			} else if (str.equalsIgnoreCase(R_CANCEL)) {
				msg = "你已取消了本次订单的支付！";
			}
		}
		
		// Each result that gets this far produces exactly one listener callback.
		if(success){
			handlePaySuccess(msg);
		} else {
			handlePayFailed(msg);
		}
	}

	private boolean verify(String result) {
		return true;
	}

	private void handlePaySuccess(String msg) {
		if (mPayListener != null) {
			mPayListener.onPaySuc(msg);
		}
	}

	private void handlePayFailed(String msg) {
		if (mPayListener != null) {
			mPayListener.onPayFail(msg);
		}
	}
}
