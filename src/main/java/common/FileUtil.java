/*
 * File helpers that create missing parent folders before writing. Text is written as UTF-8. Stream
 * copies go through an 8 KB buffer.
 */
package common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具
 */
public class FileUtil {

    public static boolean fileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static void saveFileForText(String path, String text) throws IOException {
        OutputStream out = openForWrite(path);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Takes the input stream over: it is closed on every path, even when the output cannot be
     * opened.
     */
    public static void saveFileForInputStream(String path, InputStream in) throws IOException {
        OutputStream out;
        try {
            out = openForWrite(path);
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private static OutputStream openForWrite(String path) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        // Throws IOException when the folder is missing and cannot be made. A path with no parent
        // opens relative to the working folder.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new FileOutputStream(file);
    }

    /**
     * 把图片存成 JPEG 文件
     *
     * @param quality 压缩质量（0 到 100），0 时用 90
     */
    public static void saveBitmap(String path, android.graphics.Bitmap bitmap, int quality) throws IOException {
        File f = new File(path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        try {
            // A quality of zero or below falls back to 90.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality <= 0 ? 90 : quality, out);
        } finally {
            out.close();
        }
    }
}
