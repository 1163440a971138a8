/*
 * Makes sure an image exists at a local path. It downloads from the resolved URL only when the
 * file is missing or empty. The result is true when a non-empty file is in place.
 */
package com.pelverix.task;

import com.core.sdk.core.BaseApplication;
import com.pelverix.base.BaseRoboAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import ad.AdParams;
import services.ServerApi;

/**
 * 下载图片到本地文件（已有时不再下载），结果为是否有了这个文件（Boolean）
 */
public class ImageDownloadTask extends BaseRoboAsyncTask<Object> {

    private final String path;

    private final String url;

    public ImageDownloadTask(String path, String url) {
        super(BaseApplication.getAppContext());
        this.path = path;
        this.url = url;
    }

    @Override
    protected Object run() throws Exception {
        File f = new File(path);
        if (f.isFile() && f.length() > 0) {
            return true;
        }
        byte[] data = ServerApi.download(AdParams.resolveUrl(url));
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        // The download is written to a ".tmp" sibling and then renamed. A half-written file
        // therefore never sits under the final path, where the length check above would take it as
        // complete.
        File tmp = new File(path + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
            return false;
        }
        // An empty download is still renamed into place but reports false; the next run sees
        // length 0 and downloads again.
        return data.length > 0;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    /**
     * 结果交给子类；子类覆盖时不必声明异常
     */
    @Override
    protected void onSuccess(Object result) {
        try {
            super.onSuccess(result);
        } catch (Exception e) {
            com.core.sdk.core.Logger.e(tag, "onSuccess()", e);
        }
    }
}
