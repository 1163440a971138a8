/*
 * Holds only the result callback interface and has no members of its own.
 */
package dialog;

import android.os.Bundle;

/**
 * 对话框的回调
 */
public class DialogHelper {

    /**
     * 确定、取消时回调，带回打开对话框时给的Bundle（输入框的内容放在 "et_content"）
     */
    public interface DialogResultListener {
        void onOK(Bundle bundle);

        void onCancel(Bundle bundle);
    }
}
