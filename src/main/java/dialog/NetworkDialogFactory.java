/*
 * Creates a two-button dialog for lost connectivity but does not show it. The positive button
 * dismisses it and opens the system wireless settings. The negative button only dismisses it.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * 网络断开提示框，“设置”打开系统网络设置
 */
public class NetworkDialogFactory {

    /**
     * 对话框要依附 Activity 的窗口，其它上下文返回 null
     */
    public static AlertDialog create(final Context context, String title, String message) {
        // A context that is not an Activity, including null, returns null, so callers must check
        // before calling show.
        if (!(context instanceof Activity)) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Started from the Activity context, so no new-task flag is needed.
                        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
