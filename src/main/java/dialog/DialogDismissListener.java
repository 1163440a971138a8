/*
 * Adapts the platform dismiss callback to one that receives the context and Bundle captured at
 * construction. The dismissed dialog itself is not passed on.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 对话框关闭时把上下文和参数交给 {@link OnDialogCloseListener}
 */
public class DialogDismissListener implements DialogInterface.OnDismissListener {

    public interface OnDialogCloseListener {
        void onDismiss(Context context, Bundle bundle);
    }

    private final Context context;
    private final OnDialogCloseListener listener;
    private final Bundle bundle;

    public DialogDismissListener(Context context, OnDialogCloseListener listener, Bundle bundle) {
        this.context = context;
        this.listener = listener;
        this.bundle = bundle;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // With a null listener, dismissal does nothing.
        if (listener != null) {
            listener.onDismiss(context, bundle);
        }
    }
}
