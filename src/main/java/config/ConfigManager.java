/*
 * Stores the server's feedback config as one Gson JSON string in private SharedPreferences. Saving
 * writes or removes it, and reading parses it back. Both do nothing while no application context
 * is available.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.core.sdk.core.BaseApplication;

import common.GsonUtil;
import common.StringUtil;
import entity.FeedbackConfig;

/**
 * 服务器下发、记在本地的配置（FeedbackConfigTask 取来的 "feedback" 一节）
 */
public class ConfigManager {

    private static final String PREFS_NAME = "config_manager";

    private static final String KEY_FEEDBACK = "feedback";

    /**
     * Null when BaseApplication.getAppContext returns null. Both callers then treat the config as
     * nothing stored.
     */
    private static SharedPreferences prefs() {
        Context c = BaseApplication.getAppContext();
        return c == null ? null : c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return 下发的网页地址；从未下发时为 null（用内置的地址）
     */
    public static FeedbackConfig getFeedbackConfig() {
        SharedPreferences p = prefs();
        String json = p == null ? null : p.getString(KEY_FEEDBACK, null);
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        // Stored JSON that fails to parse counts as no config and is not thrown.
        try {
            return GsonUtil.getGson().fromJson(json, FeedbackConfig.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveFeedbackConfig(FeedbackConfig config) {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }
        // Saving null clears the entry, so getFeedbackConfig returns null afterwards.
        if (config == null) {
            p.edit().remove(KEY_FEEDBACK).apply();
        } else {
            // apply writes to disk asynchronously, but a read right after already sees the new
            // value in memory.
            p.edit().putString(KEY_FEEDBACK, GsonUtil.getGson().toJson(config)).apply();
        }
    }
}
