/*
 * Parses assets/channel.json into ReadParams with Gson; readChannel takes just the channel from
 * it. The file is opened and parsed again on every call, with nothing cached.
 */
package com.pelverix.util;

import android.content.Context;

import common.GsonUtil;

import com.pelverix.model.ReadParams;

import java.io.InputStream;
import java.util.Scanner;

/**
 * 读取渠道包写入的渠道文件（assets/channel.json）：渠道号，以及安装后直接打开的书与章节、偏好
 */
public class ChannelReader {

    private static final String CHANNEL_FILE = "channel.json";

    /**
     * @return 渠道参数，没有渠道文件时为null
     */
    public static ReadParams readParams(Context context) {
        try (InputStream in = context.getAssets().open(CHANNEL_FILE)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty file throws NoSuchElementException instead.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return GsonUtil.getGson().fromJson(json, ReadParams.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static String readChannel(Context context) {
        ReadParams rp = readParams(context);
        return rp != null ? rp.getChannel() : null;
    }
}
