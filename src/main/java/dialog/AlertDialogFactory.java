/*
 * Builds AlertDialogs with the platform builder. create gives a blank dialog. The nested Builder
 * wraps AlertDialog.Builder with chainable title, list items and a negative button, then shows the
 * result.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框
 */
public class AlertDialogFactory {

    public static AlertDialog create(Context context) {
        return new AlertDialog.Builder(context).create();
    }

    /**
     * 列表对话框的构建器
     */
    public static class Builder {

        private final AlertDialog.Builder builder;

        /**
         * Private, so instances come only from the static create.
         */
        private Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public static Builder create(Context context) {
            return new Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
            builder.setItems(items, listener);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /**
         * Builds and shows the dialog in one step and returns it. Setters called after this do not
         * change that dialog.
         */
        public AlertDialog show() {
            return builder.show();
        }
    }
}
