/*
 * Looks for an invite code in the given clipboard text. If one is found, it posts the code to
 * /invite/bind with the device ID and the user ID, which is null when no user is saved. The task
 * runs on the application context.
 */
package com.pelverix.task.conf;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import services.ServerApi;

/**
 * 师徒绑定：剪贴板里有分享来的邀请（"邀请码：XXXXXX"）时，把本机绑定到邀请人
 */
public class ClipboardShiTuTask extends BaseRoboAsyncTask<Object> {

    /**
     * Matches the invite label followed by any run of ASCII colons, full-width colons or
     * whitespace, then captures 4 to 16 ASCII letters or digits. Example: the label, a full-width
     * colon and AB12CD yield "AB12CD"; a 3-character code gives no match.
     */
    private static final Pattern INVITE = Pattern.compile("邀请码[:：\\s]*([A-Za-z0-9]{4,16})");

    private final String clipContent;

    public ClipboardShiTuTask(String clipContent) {
        super(SupperApplication.getInstance());
        this.clipContent = clipContent;
    }

    /**
     * @return 绑定了为true；剪贴板里没有邀请码时为false，不请求服务器
     */
    @Override
    protected Object run() throws Exception {
        String code = getInviteCode(clipContent);
        if (code == null) {
            return Boolean.FALSE;
        }
        User user = AccountUtils.getUser();
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("deviceId", SettingService.getAppDeviceId());
        body.put("userId", user == null ? null : user.getUserID());
        body.put("code", code);
        ServerApi.post("/invite/bind", body);
        return Boolean.TRUE;
    }

    private static String getInviteCode(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = INVITE.matcher(text);
        // find takes the first match anywhere in the text; null text returns null before any
        // matching.
        return m.find() ? m.group(1) : null;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
