/*
 * Reloads the user's balance in the background and, when the task's context is a R2bActivity, asks
 * it to redraw the gold it shows. Call prepare, which only logs the uid and caller, and then run
 * the task. When the logged-in user has changed, run returns null, and onSuccess then skips the
 * redraw.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.pelverix.activity.R2bActivity;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;

import services.PayService;

/**
 * 充值框关闭后，向服务器重取用户的余额（金币、代金券）并记下；界面是充值类界面时刷新它显示的余额
 */
public class RecDialogTask extends BaseRoboAsyncTask<Object> {

    private final String uid;

    private final String from;

    /**
     * @param from 谁关了充值框（日志用）
     */
    public RecDialogTask(Context context, String uid, String from) {
        super(context);
        this.uid = uid;
        this.from = from;
    }

    /**
     * 执行前的准备，返回本任务
     */
    public RecDialogTask prepare() {
        Logger.i(tag, "refresh balance of " + uid + ", from=" + from);
        // Returns this so the call can be chained straight into execution.
        return this;
    }

    @Override
    protected Object run() throws Exception {
        // The uid is compared ignoring case; a null uid or no saved user also skips the request.
        User user = AccountUtils.getUser();
        // 期间换了用户时不取
        if (user == null || uid == null || !uid.equalsIgnoreCase(user.getUserID())) {
            return null;
        }
        return new PayService().refreshBalance();
    }

    @Override
    protected void onSuccess(Object o) throws Exception {
        super.onSuccess(o);
        if (o != null && getContext() instanceof R2bActivity) {
            ((R2bActivity) getContext()).refreshGold();
        }
    }
}
