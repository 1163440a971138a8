/*
 * Lets the user walk folders starting at external storage and import one book file into the group
 * whose id came in the intent. show lists a folder's visible subfolders and supported book files
 * and puts the parent first as a ".." row. A click goes back into show for a folder, or into
 * importFile for a file. The field current records the shown folder, so onBackPressed can step up
 * one level at a time until it reaches the storage root.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.BookBag;
import com.pelverix.task.ImportBookTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 导入本地书：浏览存储卡上的文件夹，点书文件（txt、epub、pdf、umd、ebk2）导入到给出的分组
 */
public class FileBrowserActivity extends ShelfPageActivity {

    private static final String EXTRA_GROUP_ID = "group_id";

    /**
     * Holds lowercase extensions, which are compared against ext(); ext lowercases the name's
     * extension, so "Book.TXT" matches "txt".
     */
    private static final List<String> FORMATS = Arrays.asList("txt", "epub", "pdf", "umd", "ebk2");

    private File current;

    public static Intent createIntent(Activity activity, int groupId) {
        Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        current = dir;
        setPageTitle(dir.getAbsolutePath());
        File[] files = dir.listFiles();
        final List<File> entries = new ArrayList<File>();
        if (files != null) {
            for (File f : files) {
                // && binds tighter than ||. A folder is kept unless its name starts with a dot,
                // and a file is kept only when its extension is in FORMATS. Anything that is
                // neither a folder nor a plain file is dropped.
                if (f.isDirectory() && !f.getName().startsWith(".") || f.isFile() && FORMATS.contains(ext(f))) {
                    entries.add(f);
                }
            }
        }
        // File ordering compares path names. Folders and files therefore share one name order
        // rather than folders coming first.
        Collections.sort(entries);
        // Emptiness is measured before the parent row is added. A folder whose only row is ".."
        // still shows the no-file message.
        boolean empty = entries.isEmpty();
        if (dir.getParentFile() != null) {
            entries.add(0, dir.getParentFile());
        }
        List<String> rows = new ArrayList<String>();
        for (File f : entries) {
            // rows runs parallel to entries, so a click position indexes both. The parent gets the
            // ".." label and folders get a trailing slash.
            rows.add(f.equals(dir.getParentFile()) ? ".." : f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        ListView list = showTextList(rows);
        showEmpty(empty ? getString(R.string.shelf_page_no_file) : null);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = entries.get(position);
                if (f.isDirectory()) {
                    // The ".." row is a folder too, so tapping it goes up through show.
                    show(f);
                } else {
                    importFile(f);
                }
            }
        });
    }

    private void importFile(File f) {
        // A missing extra gives group id 0.
        BookBag group = new BookBag(getIntent().getIntExtra(EXTRA_GROUP_ID, 0), null);
        new ImportBookTask(this, Collections.singletonList(f), group) {
            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                super.onSuccess(aVoid);
                // RESULT_OK tells the caller a book was added, and the refresh event makes the
                // shelf reload.
                setResult(RESULT_OK);
                BookShelfFragment.sendRefreshEvent();
            }
        }.execute();
    }

    private static String ext(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // dot > 0 rejects names with no dot and names whose only dot is the first character. So
        // "notes" and ".txt" both give an empty extension that FORMATS never contains, while
        // "a.b.EPUB" gives "epub".
        return dot > 0 ? n.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    @Override
    public void onBackPressed() {
        // current stays null until show has run, so an early back press falls through to the
        // default behaviour.
        File parent = current == null ? null : current.getParentFile();
        // Each press climbs one level. The default back behaviour takes over at the storage root
        // or at a folder without a parent.
        if (parent != null && !current.equals(Environment.getExternalStorageDirectory())) {
            show(parent);
        } else {
            super.onBackPressed();
        }
    }
}
