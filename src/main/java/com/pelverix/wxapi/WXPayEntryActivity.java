/*
 * Handles pay results delivered by the WeChat SDK through onResp. onResp looks up the stored order
 * by prepayId and records the result code on it. A success with a known order is checked with the
 * server by RechargeStatusTask, and the screen closes when that task ends. Any other case,
 * including a success whose order is not found, shows a toast and closes at once.
 */
package com.pelverix.wxapi;

import common.ToastUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelverix.task.RechargeStatusTask;
import com.soltebex.pay.order.WXOrderInfo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付的结果由微信送到这里：按 prepayId 找回订单（WXOrderInfo）。微信说付了时向服务器查订单，
 * 服务器确认已付才算充值成功（RechargeStatusTask 广播）；取消、失败只给提示。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made without an app id; here it only parses incoming intents.
        api = WXAPIFactory.createWXAPI(this, null);
        // If the intent is not a WeChat callback, onResp will not be called, so the screen closes
        // itself.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity is being reused; setIntent keeps getIntent in step with the new callback.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses that are not pay responses carry no prepayId, so null goes to the lookup.
        String prepayId = resp instanceof PayResp ? ((PayResp) resp).prepayId : null;
        WXOrderInfo order = WXOrderInfo.getWxOrderInfoByWxOrderId(prepayId);
        if (order != null) {
            order.setPayStatus(resp.errCode);
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && order != null) {
            // finish is left to onFinally so the screen stays open until the server check ends.
            // The toast wording depends on isPaid.
            new RechargeStatusTask(this, order.getSxOrderId()) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    super.onSuccess(o);
                    ToastUtil.show(getApplicationContext(), isPaid() ? "充值成功" : "支付结果确认中，请稍后查看余额");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    finish();
                }
            }.execute();
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ToastUtil.show(getApplicationContext(), "支付已取消");
        } else {
            ToastUtil.show(getApplicationContext(), "支付失败");
        }
        finish();
    }
}
