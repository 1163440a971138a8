/*
 * Keeps a set of book ids in the app's SharedPreferences as one comma-joined string.
 * getRecommendIds splits the string into a fresh list, and addRecommendIds merges new ids in
 * without duplicates and writes the string back. Both methods lock on the class, so a
 * read-modify-write in one call cannot interleave with another call in the same process.
 */
package com.pelverix.task.specialbook;

import android.content.Context;
import android.content.SharedPreferences;

import com.core.sdk.core.BaseApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 已放上书架（内置）或已推荐过的书的id，存在本地
 */
public class SpecialBookHelper {

    private static final String PREFS = "special_book";

    private static final String KEY_IDS = "recommend_ids";

    private static SharedPreferences prefs() {
        Context c = BaseApplication.getAppContext();
        // Returns null when the application context is not yet available; callers then read
        // nothing and write nothing.
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return 已放上书架或推荐过的书的id
     */
    public static synchronized List<String> getRecommendIds() {
        SharedPreferences p = prefs();
        // With no prefs or no saved value, the result is an empty list; the length check avoids
        // splitting "" into one blank id.
        String s = p == null ? "" : p.getString(KEY_IDS, "");
        List<String> ids = new ArrayList<String>();
        if (s.length() > 0) {
            // An id that itself contains a comma would come back split into two entries.
            ids.addAll(Arrays.asList(s.split(",")));
        }
        return ids;
    }

    public static synchronized void addRecommendIds(List<String> newIds) {
        // This re-enters the class lock already held, which Java allows.
        List<String> ids = getRecommendIds();
        for (String id : newIds) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        SharedPreferences p = prefs();
        if (p != null) {
            StringBuilder sb = new StringBuilder();
            for (String id : ids) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
            // If prefs is null, the merged list is dropped and nothing is stored.
            p.edit().putString(KEY_IDS, sb.toString()).apply();
        }
    }
}
