package dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 提示对话框
 */
public class AlertDialogFactory {

    public static AlertDialog create(Context context) {
        return new AlertDialog.Builder(context).create();
    }
}
