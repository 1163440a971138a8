// Stand-in for the Alipay SDK's PayTask: pays an order through Alipay. No payment can be made
// here, so every payment ends unpaid, as when the user cancels: pay() answers resultStatus 6001,
// and a web pay page on an Alipay host is taken over and reported without a return URL.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {

    /** The SDK's answer for a payment the user cancelled. */
    private static final String CANCELLED = "resultStatus={6001};memo={用户取消};result={}";

    public PayTask(Activity activity) {
    }

    /** Blocks until the payment ends, as the SDK does; the caller runs it off the main thread. */
    public String pay(String orderInfo, boolean showLoading) {
        return CANCELLED;
    }

    /** True when the URL is an Alipay pay page, which the SDK takes over; the callback then gets the outcome. */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, final H5PayCallback callback) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(new H5PayResultModel(""));
            }
        }).start();
        return true;
    }
}
