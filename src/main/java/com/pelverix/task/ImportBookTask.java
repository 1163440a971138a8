/*
 * Imports local book files into the shelf. Each existing file with a supported extension becomes a
 * Book whose id comes from its absolute path, whose title is the file name without extension, and
 * whose group is the given one or 0. Other files are skipped. importedCount feeds both
 * getImportedCount and the toast; silent turns off the toast and makes isOpened false.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import common.HashUtil;
import common.ToastUtil;

/**
 * 把本地文件（txt、epub、pdf、umd、ebk2）导入书架：书名取文件名，放入给出的分组（null 为根目录）
 */
public class ImportBookTask extends BaseRoboAsyncTask<Void> {

    private static final List<String> FORMATS = Arrays.asList("txt", "epub", "pdf", "umd", "ebk2");

    @Inject
    BookDao bookDao;

    private final List<File> files;

    private final BookBag group;

    private boolean silent = false;

    private int importedCount = 0;

    public ImportBookTask(Context context, List<File> files, BookBag group) {
        super(context);
        this.files = files;
        this.group = group;
    }

    /**
     * 不提示导入结果
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * @return 导入的本数
     */
    public int getImportedCount() {
        return importedCount;
    }

    @Override
    protected Void run() throws Exception {
        long now = System.currentTimeMillis();
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            // The extension is lowercased, so "BOOK.EPUB" is accepted. A leading dot, as in
            // ".txt", gives dot 0 and an empty extension, so every accepted file has a non-empty
            // title below.
            String ext = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
            if (!f.isFile() || !FORMATS.contains(ext)) {
                continue;
            }
            Book book = new Book();
            // The id hashes the absolute path, so importing the same file again yields the same
            // book id.
            book.setBookID("import_" + HashUtil.toMd5(f.getAbsolutePath()));
            book.setBookTitle(name.substring(0, dot));
            book.setBookFormat(ext);
            book.setBookURL(f.getAbsolutePath());
            book.setBookOriginalFileName(name);
            book.setBookFrom(Book.FROM_IMPORT);
            // Each saved book takes a time one millisecond after the previous one, which keeps
            // download times distinct and in list order.
            book.setDownloadTime(now++);
            book.setGroupId(group == null ? 0 : group.getGroupId());
            bookDao.saveBook(book);
            importedCount++;
        }
        return null;
    }

    @Override
    protected void onSuccess(Void aVoid) throws Exception {
        super.onSuccess(aVoid);
        if (!silent) {
            ToastUtil.show(getContext(), "已导入" + importedCount + "本书");
        }
    }

    @Override
    protected boolean isOpened() {
        return !silent;
    }
}
