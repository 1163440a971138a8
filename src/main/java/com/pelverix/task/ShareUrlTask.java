/*
 * Posts the page URL to /share/url and returns the "url" string from the response object.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.JsonElement;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.HashMap;
import java.util.Map;

import services.ServerApi;

/**
 * 取一个页面（如书的详情页）的分享链接（服务器 /share/url 给出的短链接），放进分享卡片的二维码。结果为链接（文字）
 */
public class ShareUrlTask extends BaseRoboAsyncTask<Object> {

    private final String url;

    public ShareUrlTask(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    protected Object run() throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("url", url);
        JsonElement data = ServerApi.post("/share/url", body);
        // A null or non-object response gives null instead of a link. For example, {"url":"x"}
        // gives "x", while a JSON array gives null.
        return data == null || !data.isJsonObject() ? null : data.getAsJsonObject().get("url").getAsString();
    }
}
