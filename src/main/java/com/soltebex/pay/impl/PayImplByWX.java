/*
 * Implements the WeChat channel. startPay turns the order bundle into a PayReq and hands it to the
 * WeChat app, first storing the order so the result activity can find it later. The result arrives
 * elsewhere, so the activity callbacks here are empty. The listener only hears about failures that
 * happen before the request is sent.
 */
package com.soltebex.pay.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soltebex.pay.BasePay;
import com.soltebex.pay.PayListener;
import com.soltebex.pay.order.WXOrderInfo;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付。订单（Bundle）：服务器下单给的 appId、partnerId、prepayId、nonceStr、timeStamp、packageValue、sign，
 * 以及 "order"（WXOrderInfo，其 wxOrderId 为 prepayId）。订单记入 WXOrderInfo，支付结果由微信送到
 * wxapi.WXPayEntryActivity，在那里按 prepayId 找回订单。
 */
public class PayImplByWX extends BasePay {

    private PayListener mPayListener;

    public PayImplByWX(Activity activity) {
        super(activity);
    }

    @Override
    public void setParams(Object... params) {
    }

    @Override
    public void setListener(PayListener listener) {
        mPayListener = listener;
    }

    /**
     * @return 已交给微信（true），否则经 PayListener.onPayFail 说明原因
     */
    @Override
    public Object startPay(Object order) {
        // Returns false without telling the listener when the order is missing or the activity has
        // been collected.
        if (order == null || getActivity() == null) {
            return false;
        }
        // An order that is not a Bundle throws instead of returning false.
        if (!(order instanceof Bundle)) {
            throw new IllegalArgumentException("start WeChat pay must pass Bundle instance");
        }
        Bundle bundle = (Bundle) order;
        String appId = bundle.getString("appId");
        // The API is built with the order's own app id, and the same id is registered before
        // sending.
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), appId);
        if (!api.isWXAppInstalled()) {
            fail("未安装微信客户端");
            return false;
        }
        api.registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = bundle.getString("partnerId");
        req.prepayId = bundle.getString("prepayId");
        req.nonceStr = bundle.getString("nonceStr");
        req.timeStamp = bundle.getString("timeStamp");
        req.packageValue = bundle.getString("packageValue");
        req.sign = bundle.getString("sign");
        // The order is stored before sending so the result callback can look it up; extData
        // carries the server order id along with the request.
        WXOrderInfo info = (WXOrderInfo) bundle.getSerializable("order");
        if (info != null) {
            req.extData = info.getSxOrderId();
            WXOrderInfo.addOrderToMap(info);
        }
        // true only means WeChat accepted the request; the payment outcome comes later to the
        // result activity.
        boolean sent = api.sendReq(req);
        if (!sent) {
            fail("微信支付启动失败");
        }
        return sent;
    }

    private void fail(String msg) {
        if (mPayListener != null) {
            mPayListener.onPayFail(msg);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
