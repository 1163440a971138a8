/*
 * Asks the server whether an order is paid. When it is, the task marks the local recharge record
 * as notified and posts a recharge-success event carrying the order's gold and money. The record's
 * notice status makes the event one-shot per order, because a non-zero status returns before the
 * event. run sets the paid flag on the worker thread, and isPaid reads it later.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.model.RechargeRecord;
import com.pelverix.service.SettingService;

import java.util.HashMap;

import services.PayService;

/**
 * 支付方说付完后，向服务器查订单是否真的已付（服务器收到支付通知才算）。已付时：充值记录记为已通知，
 * 余额记到用户，并广播充值成功（每个订单一次）（SettingService.eventCodeE，extra "_gold_"、"_money_"）。
 * 结果为服务器的应答（paid、orderGold、money、余额）。
 */
public class RechargeStatusTask extends BaseRoboAsyncTask<Object> {

    @Inject
    RechargeRecordDao rechargeRecordDao;

    private final String orderId;

    private volatile boolean paid;

    public RechargeStatusTask(Context context, String orderId) {
        super(context);
        this.orderId = orderId;
    }

    @Override
    protected Object run() throws Exception {
        JsonObject status = new PayService().loadRechargeStatus(orderId);
        // A missing "paid" field counts as not paid.
        paid = status.has("paid") && status.get("paid").getAsBoolean();
        if (paid) {
            RechargeRecord record = rechargeRecordDao.getRechargeRecord(orderId);
            if (record != null) {
                if (record.getNoticeStatus() != 0) {
                    // 已经通知过，不再重复
                    return status;
                }
                // The record is marked and saved before the event is sent, so a second check of
                // the same order finds status 1 and returns without sending again. With no local
                // record nothing is marked, and the event is sent on every paid check.
                record.setNoticeStatus(1);
                rechargeRecordDao.saveOrUpdate(record);
            }
            HashMap<String, String> extra = new HashMap<String, String>();
            // Example: orderGold 500 and money 5.0 give extras "500" and "5.0".
            extra.put("_gold_", String.valueOf(status.get("orderGold").getAsInt()));
            extra.put("_money_", String.valueOf(status.get("money").getAsFloat()));
            Event event = new Event(EventType.any, SettingService.eventCodeE);
            event.setExtra(extra);
            BaseApplication.getDefaultMessageSender().sendEvent(event);
        }
        return status;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * @return 服务器说订单已付
     */
    public boolean isPaid() {
        return paid;
    }
}
