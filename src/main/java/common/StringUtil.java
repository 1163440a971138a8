/*
 * Null-tolerant string helpers.
 */
package common;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * null 返回 ""
     */
    public static String toLowerCase(String str) {
        return str == null ? "" : str.toLowerCase();
    }

    /**
     * @return 路径或地址最后一个 / 之后的部分（不含查询参数）
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        String p = path;
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        // Example: a/b/c.txt?x=1 gives c.txt. With no slash, lastIndexOf is -1, so the whole
        // string is returned.
        return p.substring(p.lastIndexOf('/') + 1);
    }
}
