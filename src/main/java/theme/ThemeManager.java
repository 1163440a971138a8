/*
 * Stores the day/night choice in the "theme" SharedPreferences and dims registered views to alpha
 * 0.6 at night, 1 by day. Until init is called, getCurrentTheme reports day and setTheme updates
 * the views without saving the choice. Views are held weakly, so registering a view does not keep
 * it alive.
 */
package theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 日间/夜间主题：保存当前主题，登记需随主题变化的视图
 */
public class ThemeManager {

    public static final String DAY = "day";

    public static final String NIGHT = "night";

    private static final ThemeManager instance = new ThemeManager();

    /**
     * This set is backed by a WeakHashMap, so a collected view simply drops out without needing
     * unregister.
     */
    private final Set<View> views = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private SharedPreferences prefs;

    public static ThemeManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
    }

    public String getCurrentTheme() {
        // A missing preference and a missing init both fall back to DAY.
        return prefs == null ? DAY : prefs.getString("theme", DAY);
    }

    public void unregister(View view) {
        views.remove(view);
    }

    /**
     * 登记随主题变化的视图，并按当前主题调暗或恢复
     */
    public void applyTheme(View view) {
        if (view == null) {
            return;
        }
        views.add(view);
        // Registering twice is harmless because the set ignores duplicates; the alpha is simply
        // reapplied.
        view.setAlpha(NIGHT.equals(getCurrentTheme()) ? 0.6f : 1f);
    }

    /**
     * 切换主题（day / night），已登记的视图随之调暗或恢复
     */
    public void setTheme(String theme) {
        if (prefs != null) {
            prefs.edit().putString("theme", theme).apply();
        }
        // The set is copied to an array first, so weak entries cleared during the loop do not
        // disturb iteration.
        for (View view : views.toArray(new View[0])) {
            if (view != null) {
                // Any value other than NIGHT, including null, restores full alpha.
                view.setAlpha(NIGHT.equals(theme) ? 0.6f : 1f);
            }
        }
    }
}
