/*
 * Base for each payment channel. It holds the starting activity weakly and declares what a channel
 * must supply: parameters, a listener, starting the payment, and forwarding of activity callbacks.
 * auth and payInterceptorWithUrl default to unsupported.
 */
package com.soltebex.pay;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * 一种支付方式：由界面创建，startPay 发起支付，结果经 PayListener 或返回值交回。
 * 支付方经界面送回的结果由界面转给 onNewIntent / onActivityResult。
 */
public abstract class BasePay {

    /**
     * Weak so a pending payment does not keep a closed screen alive. As a result, getActivity can
     * return null and callers must handle it.
     */
    private final WeakReference<Activity> activityRef;

    public BasePay(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * @return 发起支付的界面，已被回收时为null
     */
    public Activity getActivity() {
        return activityRef.get();
    }

    public abstract void setParams(Object... params);

    public abstract void setListener(PayListener listener);

    /**
     * 发起支付
     *
     * @param order 订单（各支付方式的格式不同）
     * @return 支付方式给的同步结果，可为null
     */
    public abstract Object startPay(Object order);

    public abstract void onNewIntent(Intent intent);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 授权登录，不支持时为null
     */
    public Object auth(Object... params) {
        return null;
    }

    /**
     * 拦截网页中的支付地址，交给支付方的客户端；不支持时为false
     */
    public Object payInterceptorWithUrl(Object... params) {
        return false;
    }
}
