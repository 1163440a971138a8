/*
 * Shows where to copy books over a USB cable, plus a button that imports everything in that
 * folder. The folder sits under the app's external files directory, or the internal one when
 * external storage is unavailable, and is created when the page opens. Each button press lists the
 * folder's entries and hands them to ImportBookTask; on success it asks the shelf to refresh.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.task.ImportBookTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据线传书：用数据线把书拷到手机上的传书文件夹，再一键导入其中的书
 */
public class DataLineUploadActivity extends ShelfPageActivity {

    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, DataLineUploadActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.shelf_page_data_line));
        final File dir = getUploadDir();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels, e.g. 32 px at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        TextView tip = new TextView(this);
        tip.setText(getString(R.string.shelf_page_data_line_tip, dir.getAbsolutePath()));
        box.addView(tip);
        Button importButton = new Button(this);
        importButton.setText(R.string.shelf_page_data_line_import);
        box.addView(importButton);
        setContent(box);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder is listed on every press, so files copied after the page opened are
                // included. listFiles returns null when the folder cannot be read.
                File[] files = dir.listFiles();
                List<File> list = new ArrayList<File>();
                if (files != null) {
                    for (File f : files) {
                        // Every entry is passed as listed, subfolders included; a null listing
                        // leaves the list empty.
                        list.add(f);
                    }
                }
                new ImportBookTask(DataLineUploadActivity.this, list, null) {
                    @Override
                    protected void onSuccess(Void aVoid) throws Exception {
                        super.onSuccess(aVoid);
                        // Tells the shelf to reload so imported books appear.
                        BookShelfFragment.sendRefreshEvent();
                    }
                }.execute();
            }
        });
    }

    private File getUploadDir() {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files dir is used instead.
        File base = getExternalFilesDir(null);
        File dir = new File(base != null ? base : getFilesDir(), "books");
        // Creates the folder if needed so the path shown in the tip exists. The result is ignored,
        // and the call has no effect when the folder is already there.
        dir.mkdirs();
        return dir;
    }
}
