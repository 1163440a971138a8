/*
 * Runs Alipay authorization for the logged-in user by posting the user id, and getLgaxy as pwd, to
 * /alipay/authinfo. It takes the authInfo string from the reply and returns the result map from
 * PayImplByZFB.auth.
 */
package com.pelverix.task;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonElement;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;
import com.soltebex.pay.impl.PayImplByZFB;

import java.util.HashMap;
import java.util.Map;

import exceptions.NetworkException;
import exceptions.ServiceException;
import services.ServerApi;

/**
 * 支付宝授权：向服务器取签好的授权信息（/alipay/authinfo），交支付宝 SDK 授权，结果为 SDK 给出的 Map（resultStatus、result、memo）
 */
public class AliPayAuthTask extends BaseRoboAsyncTask<Map<String, String>> {

    private final Activity activity;

    public AliPayAuthTask(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, String> run() throws Exception {
        User user = AccountUtils.getUser();
        // A missing user or user id ends the task with a NetworkException before any request is
        // made.
        if (user == null || user.getUserID() == null) {
            throw new NetworkException("not logged in");
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("uid", user.getUserID());
        body.put("pwd", user.getLgaxy());
        JsonElement data = ServerApi.post("/alipay/authinfo", body);
        // The reply must be a JSON object holding authInfo; anything else, including null, becomes
        // a ServiceException.
        if (data == null || !data.isJsonObject() || !data.getAsJsonObject().has("authInfo")) {
            throw new ServiceException("alipay_authinfo", "data empty", null);
        }
        String authInfo = data.getAsJsonObject().get("authInfo").getAsString();
        return (Map<String, String>) new PayImplByZFB(activity).auth(authInfo);
    }
}
