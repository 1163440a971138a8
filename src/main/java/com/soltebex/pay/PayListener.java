package com.soltebex.pay;

/**
 * 支付结果
 */
public interface PayListener {

    /**
     * 支付成功
     *
     * @param msg 支付方给的说明（银联为提示文字，支付宝H5为返回地址）
     */
    void onPaySuc(String msg);

    /**
     * 支付失败或取消
     */
    void onPayFail(String msg);
}
