/*
 * Chooses which credentials to use, then loads the user from the server's /user/info. A logged-in
 * system account comes first: its "uid" user data is used, falling back to the account name, and
 * its password comes from getPasswordFromAccount. Without an account, the locally saved user's ID
 * and getLgaxy value are used instead. handleResult is the follow-up step that stores a loaded
 * user and records a view statistic, and buildExtra builds that statistic's map.
 */
package com.pelverix.task;

import common.GsonUtil;
import common.NetworkUtil;
import common.StringUtil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.model.ServerType;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;

import java.util.HashMap;
import java.util.Map;

import app.data.model.UploadManager;
import app.data.model.UserResult;
import exceptions.ServiceException;
import services.ServerApi;
import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;

/**
 * 从服务器重新取当前用户（登录的系统账户，没有时用本机存下的用户）。
 * 结果是 User；getServerType() 说明它来自服务器（Server）还是本机（Local，没有可用的账号密码时）。
 */
public class RemoteLoadTask extends BaseRoboAsyncTask<Object> {

    @Inject
    UserDao userDao;

    private final boolean background;

    /**
     * Null until run finishes, then Local or Server. It is volatile because run writes it on a
     * worker thread and callers read it afterwards.
     */
    private volatile ServerType serverType = null;

    /**
     * @param background 在后台取：不联网时不取，出错不提示
     */
    public RemoteLoadTask(Context context, boolean background) {
        super(context);
        this.background = background;
    }

    @Override
    protected Object run() throws Exception {
        String uid = null;
        String pwd = null;
        AccountManager accountManager = AccountManager.get(getContext());
        Account account = getLoginedAccount(accountManager);
        if (account != null) {
            uid = accountManager.getUserData(account, "uid");
            if (StringUtil.isEmpty(uid)) {
                uid = account.name;
            }
            pwd = getPasswordFromAccount(account, accountManager);
        } else {
            User saved = AccountUtils.getUser();
            if (saved != null) {
                uid = saved.getUserID();
                pwd = saved.getLgaxy();
            }
        }
        // If either the uid or the password is empty, no request is made and the saved user is
        // returned as is, which can be null.
        if (StringUtil.isEmpty(uid) || StringUtil.isEmpty(pwd)) {
            serverType = ServerType.Local;
            return AccountUtils.getUser();
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("uid", uid);
        body.put("pwd", pwd);
        body.put("deviceId", SettingService.getAppDeviceId());
        UserResult result = ServerApi.post("/user/info", body, UserResult.class);
        // A response without a user becomes a ServiceException tagged "api_user_info" rather than
        // a null result.
        if (result.getUser() == null) {
            throw new ServiceException("api_user_info", "data empty", null);
        }
        serverType = ServerType.Server;
        return result.getUser().toUser();
    }

    public ServerType getServerType() {
        return serverType;
    }

    public Context getTaskContext() {
        return getContext();
    }

    /**
     * 记下取到的用户：存入本机并更新系统账户（登录名为空时沿用账户里的），再记一条统计
     *
     * @param page      在哪个页面取到的
     * @param loginName 登录名，为空时沿用
     * @param extra     统计参数，见 buildExtra
     * @param platform  登录平台，为空时沿用
     */
    protected void handleResult(User user, AppPage page, String loginName, Map<String, String> extra, String platform) {
        // Only a non-empty platform replaces the user's current one.
        if (StringUtil.isNotEmpty(platform)) {
            user.setPlatform(platform);
        }
        AccountManager accountManager = AccountManager.get(getTaskContext());
        // Only a null loginName triggers the lookup. It takes the account's "login_name" user data
        // and stays null when no account is logged in.
        if (loginName == null) {
            Account account = getLoginedAccount(accountManager);
            if (account != null) {
                loginName = accountManager.getUserData(account, "login_name");
            }
        }
        createOrUpdateAccount(user, loginName, accountManager, userDao);
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(page.name());
        record.setAction(ActionType.view.name());
        record.setTarget("用户信息");
        // Without extra, the statistic carries no action params.
        if (extra != null) {
            record.setActionParams(GsonUtil.getGson().toJson(extra));
        }
        UploadManager.addToDB2(record);
    }

    /**
     * 统计参数：用户id、金币数、网络类型
     */
    public static Map<String, String> buildExtra(Context context, User user) {
        Map<String, String> extra = new HashMap<String, String>();
        // With a null user, only the network type is put in.
        if (user != null) {
            extra.put("uid", user.getUserID());
            extra.put("gold", String.valueOf(user.getAndroidGoldNum()));
        }
        extra.put("network", NetworkUtil.getNetworkType(context));
        return extra;
    }

    @Override
    protected boolean isOpened() {
        // Background mode sets both switches the other way, isOpened false and needCheckNetWork
        // true; a foreground load is the reverse.
        return !background;
    }

    @Override
    protected boolean needCheckNetWork() {
        return background;
    }
}
