/*
 * Re-fetches the current user's VIP information through PayService.loadVipInfo; the task result is
 * null.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;

import services.PayService;

/**
 * 从服务器重取当前用户的VIP信息（开通VIP之后），记到本地
 */
public class LoadVipTask extends BaseRoboAsyncTask<Void> {

    public LoadVipTask(Context context) {
        super(context);
    }

    @Override
    protected Void run() throws Exception {
        new PayService().loadVipInfo();
        return null;
    }
}
