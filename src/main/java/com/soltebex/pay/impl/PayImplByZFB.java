/*
 * Handles Alipay payments through one PayTask that is created with the activity and reused.
 * startPay passes the order's string form to PayTask.pay and returns only the parsed resultStatus.
 * auth passes its first parameter to AuthTask.authV2 and returns the resulting map.
 * payInterceptorWithUrl hands a URL to PayTask's H5 interceptor and forwards a non-blank return
 * URL to the listener as a success; this is the only place the listener is used.
 */
package com.soltebex.pay.impl;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.soltebex.pay.BasePay;
import com.soltebex.pay.PayListener;

import java.util.Map;

public class PayImplByZFB extends BasePay {

    private final PayTask payTask;
    private PayListener listener;

    public PayImplByZFB(Activity activity) {
        super(activity);
        payTask = new PayTask(activity);
    }

    @Override
    public void setParams(Object... params) {
    }


    @Override
    public void setListener(PayListener listener) {
        this.listener = listener;
    }


    /**
     * A null order throws NullPointerException on toString, because unlike the UnionPay path there
     * is no guard.
     */
    @Override
    public Object startPay(Object order) {
        // 订单信息
        String orderInfo = order.toString();
        // 请求支付宝支付（调用sdk支付）
        String result = payTask.pay(orderInfo, true);
        // 解析支付宝支付结果
        PayResult payResult = new PayResult(result);
        // Only resultStatus is returned; result and memo are parsed but not used, and resultStatus
        // is null when the raw string has no such entry.
        String resultStatus = payResult.resultStatus;
        return resultStatus;
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * 根据支付宝支付结果，提取结果状态码、以及其他数据
     */
    private static class PayResult {
        String resultStatus;
        String result;
        String memo;

        private PayResult(String rawResult) {
            // A null raw string, or a piece without braces, throws inside this block and is
            // caught; fields not yet parsed then stay null.
            try {
                // Pieces are separated by ';' and each one is matched by the prefix of its key.
                String[] resultParams = rawResult.split(";");
                for (String resultParam : resultParams) {
                    if (resultParam.startsWith("resultStatus")) {
                        resultStatus = gatValue(resultParam, "resultStatus");
                    }
                    if (resultParam.startsWith("result")) {
                        result = gatValue(resultParam, "result");
                    }
                    if (resultParam.startsWith("memo")) {
                        memo = gatValue(resultParam, "memo");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the text between "key={" and the last '}' of the piece; for example, with key
         * memo the piece memo={ok} yields ok.
         */
        private String gatValue(String content, String key) {
            String prefix = key + "={";
            return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
        }
    }


    @Override
    public Object auth(Object... params) {
        // Only params[0] is used, through toString; an empty array throws
        // ArrayIndexOutOfBoundsException.
        String authInfo = params[0].toString();
        // 构造AuthTask 对象
        AuthTask authTask = new AuthTask(getActivity());// 调用授权接口，获取授权结果
        Map<String, String> result = authTask.authV2(authInfo, true);
        return result;
    }

    @Override
    public Object payInterceptorWithUrl(Object... params) {
        // This stays false if the SDK call throws, so the caller then sees that the URL was not
        // intercepted.
        boolean bToPayInterceptor = false;
        try{
            bToPayInterceptor = payTask.payInterceptorWithUrl(params[0].toString(), true, new H5PayCallback() {
                @Override
                public void onPayResult(H5PayResultModel result) {
                    // Only a non-blank return URL counts as a success; a null model or a blank URL
                    // produces no callback, and there is no failure callback here.
                    if (result != null) {
                        String returnUrl = result.getReturnUrl();
                        if (returnUrl != null && returnUrl.trim().length() > 0) {
                            if (listener != null) {
                                listener.onPaySuc(returnUrl);
                            }
                        }
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        return bToPayInterceptor;
    }
}
