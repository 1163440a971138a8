/*
 * Keeps one shared Gson instance, made when the class loads.
 */
package common;

import com.google.gson.Gson;

/**
 * 共用的Gson
 */
public class GsonUtil {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
