/*
 * Sends every toast through a Handler so that any thread can show one. Without init, each call
 * posts to a new Handler on the main looper.
 */
package common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示：可在任意线程调用，经 init 给的Handler（默认主线程）显示
 */
public class ToastUtil {

    private static volatile Handler handler;

    public static void init(Handler uiHandler) {
        handler = uiHandler;
    }

    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void show(final Context context, final String msg, final int duration) {
        // A null context, or a message that StringUtil.isEmpty rejects, shows nothing.
        if (context == null || StringUtil.isEmpty(msg)) {
            return;
        }
        // Reads the volatile field once, so a concurrent init cannot swap the handler between the
        // null check and the post.
        Handler h = handler;
        if (h == null) {
            h = new Handler(Looper.getMainLooper());
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), msg, duration).show();
            }
        });
    }
}
