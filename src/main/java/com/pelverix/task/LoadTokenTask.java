/*
 * Gets a token for the logged-in user from /user/token and caches it, with its user id, in static
 * fields that getToken hands out without a request. A cached token for the same user is reused
 * while it is younger than MINUTES_30, measured from its create time. No user, or a user without
 * an id, clears the cache and yields null.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;

import java.util.HashMap;
import java.util.Map;

import app.data.model.TokenInfo;
import services.ServerApi;

/**
 * 取当前用户的令牌（服务器 /user/token，网页以它认出用户）：同一用户30分钟内沿用取过的；没有登录的用户时没有令牌
 */
public class LoadTokenTask extends BaseRoboAsyncTask<TokenInfo> {

    private static TokenInfo token;

    private static String tokenUserId;

    public LoadTokenTask(Context context) {
        super(context);
    }

    /**
     * @return 最近取到的令牌，没有时为 null
     */
    public static synchronized TokenInfo getToken() {
        return token;
    }

    /**
     * @return 最近为这个用户取到的令牌，没有时为 null
     */
    public static synchronized TokenInfo getToken(String userId) {
        // Gives the cached token only when it was fetched for this user id; a null id gives null.
        return userId != null && userId.equals(tokenUserId) ? token : null;
    }

    private static synchronized void setToken(TokenInfo t, String userId) {
        token = t;
        tokenUserId = userId;
    }

    @Override
    protected TokenInfo run() throws Exception {
        User user = AccountUtils.getUser();
        if (user == null || user.getUserID() == null) {
            setToken(null, null);
            return null;
        }
        // The freshness check reads token and tokenUserId under the class lock used by the static
        // accessors, so the pair is seen consistently.
        synchronized (LoadTokenTask.class) {
            if (token != null && user.getUserID().equals(tokenUserId)
                    && System.currentTimeMillis() - token.getCreateTime() < MINUTES_30) {
                return token;
            }
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("uid", user.getUserID());
        body.put("pwd", user.getLgaxy());
        TokenInfo t = ServerApi.post("/user/token", body, TokenInfo.class);
        // The returned token replaces the cache for this user.
        setToken(t, user.getUserID());
        return t;
    }
}
