/*
 * Finds the activity behind a view by unwrapping its context one base context at a time until an
 * Activity appears. A null view, or a chain with no Activity, gives null. findActivity is an
 * alias.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * 由 View 找到它所在的 Activity
 */
public class ActivityUtils {

    public static Activity getActivity(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity findActivity(View view) {
        return getActivity(view);
    }
}
