/*
 * Builds the recharge box and runs one payment at a time through it. load() shows the cached
 * balance and asks the server for products, turning each into a button that calls recharge().
 * recharge() reads the checked channel and runs CreateOrderTask, which creates the order on the
 * server and saves a local record; pay() then hands the order to the payment implementation for
 * that channel. Every channel reports back through onPaySuc or onPayFail. onPaySuc checks the
 * order held in payingOrderId with the server before it counts the recharge. Results for the
 * unionpay channel arrive only if the host activity forwards its onActivityResult here.
 */
package com.pelverix.activity;

import common.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.core.sdk.core.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.model.RechargeRecord;
import com.pelverix.model.User;
import com.pelverix.task.RechargeStatusTask;
import com.pelverix.util.AccountUtils;
import com.soltebex.pay.PayListener;
import com.soltebex.pay.impl.PayImplByUnionPay;
import com.soltebex.pay.impl.PayImplByWX;
import com.soltebex.pay.impl.PayImplByZFB;
import com.soltebex.pay.order.WXOrderInfo;

import services.PayService;

/**
 * 充值（layout_recharge_box）：列出服务器的充值档位，按所选的支付方式（支付宝、银联、微信）下单并支付。
 * 订单先记为未通知（RechargeRecord noticeStatus 0）；支付方说付了之后向服务器查订单，服务器确认已付才算
 * 充值成功（RechargeStatusTask）。取消、失败、未付只给提示。
 */
public class RechargeController implements PayListener {

    /**
     * Log tag used for the order line written in pay().
     */
    private static final String TAG = "RechargeController";

    /**
     * RechargeRecord 的支付渠道
     */
    public static final int CHANNEL_ALIPAY = 1;
    /**
     * CreateOrderTask stores these in RechargeRecord. Any channel string other than unionpay or
     * wechat is stored as 1.
     */
    public static final int CHANNEL_UNIONPAY = 2;
    public static final int CHANNEL_WECHAT = 3;

    /**
     * 充值结果
     */
    public interface Listener {
        /**
         * 服务器确认订单已付
         *
         * @param gold 充到的金币
         */
        void onRecharged(int gold);
    }

    private final Activity activity;

    /**
     * Balance text, rewritten in full by each refreshGold() call.
     */
    private final TextView goldView;

    /**
     * Read through getChannel() on every recharge, so the selection at click time decides the
     * channel.
     */
    private final RadioGroup channelGroup;

    /**
     * Holds one button per product and is cleared and refilled by showProducts().
     */
    private final LinearLayout productsLayout;

    private final Listener listener;

    /**
     * Kept from the latest unionpay payment so onActivityResult can pass the result to it. It is
     * null until that channel is first used and is replaced on each new unionpay payment.
     */
    private PayImplByUnionPay unionPay;

    /**
     * The order waiting for server confirmation. pay() sets it before any channel starts, onPaySuc
     * reads it, and it is cleared only once the server reports the order paid. A second recharge
     * before then overwrites it, so only the latest order is checked.
     */
    private volatile String payingOrderId;

    /**
     * @param root 含 layout_recharge_box 的控件
     */
    public RechargeController(Activity activity, View root, Listener listener) {
        // Views are looked up once from root, so root must contain the recharge box views.
        this.activity = activity;
        this.listener = listener;
        this.goldView = (TextView) root.findViewById(R.id.recharge_box_gold);
        this.channelGroup = (RadioGroup) root.findViewById(R.id.recharge_box_channels);
        this.productsLayout = (LinearLayout) root.findViewById(R.id.recharge_box_products);
    }

    /**
     * 显示余额，并向服务器取充值档位
     */
    public void load() {
        // The balance comes from the locally cached user and shows before the product request
        // returns.
        refreshGold();
        new BaseRoboAsyncTask<Object>(activity) {
            @Override
            protected Object run() throws Exception {
                return new PayService().loadRechargeProducts();
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                // The result is cast to JsonArray, so loadRechargeProducts must return a JSON
                // array.
                showProducts((JsonArray) o);
            }
        }.execute();
    }

    public void refreshGold() {
        User user = AccountUtils.getUser();
        // A missing user shows 0 gold and 0 coupons instead of failing.
        int gold = user != null ? user.getAndroidGoldNum() : 0;
        int coupon = user != null ? user.getCoupon() : 0;
        goldView.setText("余额：" + gold + "金币，" + coupon + "代金券");
    }

    private void showProducts(JsonArray products) {
        // Clearing first makes a repeated load() replace the buttons instead of appending to them.
        productsLayout.removeAllViews();
        for (JsonElement e : products) {
            final JsonObject product = e.getAsJsonObject();
            Button button = new Button(activity);
            button.setBackgroundResource(R.drawable.sh_buy_btn);
            button.setTextColor(activity.getResources().getColor(R.color.buy_btn_text));
            // Each product needs money, name and id. For example, money 6.0 and name X give "¥6
            // X", and 6.5 gives "¥6.5  X".
            button.setText("¥" + trimMoney(product.get("money").getAsFloat()) + "  " + product.get("name").getAsString());
            button.setTag(product.get("id").getAsString());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is read from the captured product; the tag set above is not used for
                    // the click.
                    recharge(product.get("id").getAsString());
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin is in raw pixels, not dp.
            lp.topMargin = 12;
            productsLayout.addView(button, lp);
        }
    }

    private static String trimMoney(float money) {
        // Whole amounts drop the decimal part: 30.0 becomes "30" and 30.5 stays "30.5". The int
        // cast comparison only holds for values inside int range.
        return money == (int) money ? String.valueOf((int) money) : String.valueOf(money);
    }

    /**
     * @return 所选的支付方式：alipay、unionpay、wechat
     */
    private String getChannel() {
        // Any other checked id, including -1 when nothing is selected, falls back to alipay.
        int id = channelGroup.getCheckedRadioButtonId();
        if (id == R.id.recharge_box_unionpay) {
            return "unionpay";
        } else if (id == R.id.recharge_box_wechat) {
            return "wechat";
        }
        return "alipay";
    }

    /**
     * 下单并支付一个档位
     */
    public void recharge(final String productId) {
        // The channel is read once and passed to both the order task and pay(), so changing the
        // selection while the order is being created cannot mix channels.
        final String channel = getChannel();
        new CreateOrderTask(activity, productId, channel) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                pay(channel, (JsonObject) o);
            }
        }.execute();
    }

    private void pay(String channel, final JsonObject order) {
        final String orderId = order.get("orderId").getAsString();
        // Set before payment starts so a success callback from any channel can find this order.
        payingOrderId = orderId;
        Logger.i(TAG, "pay order " + orderId + " by " + channel);
        if ("alipay".equals(channel)) {
            // 支付宝的 pay 会阻塞到支付结束，放到工作线程
            new BaseRoboAsyncTask<Object>(activity) {
                @Override
                protected Object run() throws Exception {
                    return new PayImplByZFB(activity).startPay(order.get("orderInfo").getAsString());
                }

                @Override
                protected void onSuccess(Object status) throws Exception {
                    super.onSuccess(status);
                    // "9000" counts as success, "6001" as cancelled, and anything else, null
                    // included, as failure. Success goes through the same server check in onPaySuc
                    // as the other channels.
                    if ("9000".equals(status)) {
                        onPaySuc("");
                    } else if ("6001".equals(status)) {
                        onPayFail("支付已取消");
                    } else {
                        onPayFail("支付失败");
                    }
                }
            }.execute();
        } else if ("unionpay".equals(channel)) {
            // Kept in a field because the result comes back later through onActivityResult, not
            // from startPay.
            unionPay = new PayImplByUnionPay(activity);
            unionPay.setListener(this);
            Bundle bundle = new Bundle();
            // For this channel the order must contain tn and serverMode.
            bundle.putString("tn", order.get("tn").getAsString());
            bundle.putString("serverMode", order.get("serverMode").getAsString());
            unionPay.startPay(bundle);
        } else {
            PayImplByWX wxPay = new PayImplByWX(activity);
            wxPay.setListener(this);
            User user = AccountUtils.getUser();
            // The order must carry prepayId, productName, money and goldNum. The uid is null when
            // no user is logged in.
            WXOrderInfo info = new WXOrderInfo(order.get("prepayId").getAsString(), orderId,
                    order.get("productName").getAsString(), order.get("money").getAsFloat(), 1);
            info.setGoldNumber(order.get("goldNum").getAsInt());
            info.setUid(user != null ? user.getUserID() : null);
            info.setPageFrom(activity.getClass().getName());
            Bundle bundle = new Bundle();
            // Every one of these keys must be in the order, because a missing key makes get()
            // return null and the call on it throws.
            for (String key : new String[]{"appId", "partnerId", "prepayId", "nonceStr", "timeStamp", "packageValue", "sign"}) {
                bundle.putString(key, order.get(key).getAsString());
            }
            bundle.putSerializable("order", info);
            wxPay.startPay(bundle);
        }
    }

    /**
     * 界面收到的结果（银联支付的结果由此送回）
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing if this controller never started a unionpay payment.
        if (unionPay != null) {
            unionPay.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 支付方说付了：向服务器确认
     */
    @Override
    public void onPaySuc(String msg) {
        // Copied to a local so the null check and the task use the same id, even if pay() replaces
        // the field meanwhile.
        String orderId = payingOrderId;
        // With no pending order, because it was already confirmed or never started, the callback
        // is ignored.
        if (orderId == null) {
            return;
        }
        new RechargeStatusTask(activity, orderId) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                // Only a paid order clears payingOrderId. An unpaid reply leaves it set, so a
                // later onPaySuc checks the same order again.
                if (isPaid()) {
                    payingOrderId = null;
                    refreshGold();
                    ToastUtil.show(activity, "充值成功");
                    if (listener != null) {
                        // The gold passed to the listener is the server's orderGold, not the
                        // product's value.
                        listener.onRecharged(((JsonObject) o).get("orderGold").getAsInt());
                    }
                } else {
                    ToastUtil.show(activity, "订单未支付");
                }
            }
        }.execute();
    }

    @Override
    public void onPayFail(String msg) {
        // A null or empty message shows the generic failure text.
        ToastUtil.show(activity, msg == null || msg.length() == 0 ? "支付失败" : msg);
    }

    /**
     * 向服务器下单，并记下未通知的充值记录
     */
    private static class CreateOrderTask extends BaseRoboAsyncTask<Object> {

        /**
         * Used in run() to save the record on the worker thread.
         */
        @Inject
        RechargeRecordDao rechargeRecordDao;

        private final String productId;

        private final String channel;

        CreateOrderTask(Context context, String productId, String channel) {
            super(context);
            this.productId = productId;
            this.channel = channel;
        }

        @Override
        protected Object run() throws Exception {
            // The local record is saved before the order is returned, so it exists before pay()
            // starts.
            JsonObject order = new PayService().createRechargeOrder(productId, channel);
            User user = AccountUtils.getUser();
            RechargeRecord record = new RechargeRecord();
            record.setOrderId(order.get("orderId").getAsString());
            record.setUserId(user != null ? user.getUserID() : null);
            // This is the reverse of getChannel's strings: unionpay is stored as 2, wechat as 3
            // and anything else as 1.
            record.setPayChannel("unionpay".equals(channel) ? CHANNEL_UNIONPAY : "wechat".equals(channel) ? CHANNEL_WECHAT : CHANNEL_ALIPAY);
            // 0 marks the record as not yet notified.
            record.setNoticeStatus(0);
            record.setPrice(order.get("money").getAsFloat());
            record.setGoldNum(order.get("goldNum").getAsInt());
            rechargeRecordDao.saveOrUpdate(record);
            return order;
        }
    }
}
