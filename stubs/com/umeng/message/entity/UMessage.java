// Stand-in for the Umeng push SDK's UMessage: one push message, read from the JSON the push
// service delivers ({"msg_id", "message_id", "display_type", "body": {"title", "text",
// "after_open", "url", "custom"}}).
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

    public static final String DISPLAY_TYPE_CUSTOM = "custom";
    public static final String AFTER_OPEN_CUSTOM = "go_custom";
    public static final String AFTER_OPEN_URL = "go_url";

    public String msg_id;
    public String message_id;
    public String display_type;
    public String title;
    public String text;
    public String after_open;
    public String url;
    public String custom;

    public UMessage(JSONObject json) {
        msg_id = json.optString("msg_id");
        message_id = json.optString("message_id");
        display_type = json.optString("display_type");
        JSONObject body = json.optJSONObject("body");
        if (body == null) {
            body = new JSONObject();
        }
        title = body.optString("title");
        text = body.optString("text");
        after_open = body.optString("after_open");
        url = body.optString("url");
        custom = body.optString("custom");
    }
}
