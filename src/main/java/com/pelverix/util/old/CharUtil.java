/*
 * Small string helpers: taking a file key out of a URL and testing for whitespace, including
 * ideographic and non-breaking spaces.
 */
package com.pelverix.util.old;

/**
 * 字符工具
 */
public class CharUtil {

	/**
	 * 书文件地址中的文件键：路径最后一段去掉扩展名，
	 * 如 "http://host/file/7d3e1a9c52b84f60.txt?x=1" 得 "7d3e1a9c52b84f60"。
	 *
	 * @return 地址为空或没有文件名时为 null
	 */
	public static String getFileKey(String url) {
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		String path = url.trim();
		int end = path.length();
		// The query is cut first, and a '#' counts only if it comes before that cut.
		int q = path.indexOf('?');
		if (q >= 0) {
			end = q;
		}
		int h = path.indexOf('#');
		if (h >= 0 && h < end) {
			end = h;
		}
		path = path.substring(0, end);
		// Without a '/', lastIndexOf gives -1, so the whole path is taken.
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			// Only the last extension is removed: "a.tar.gz" gives "a.tar", and "/.txt" gives an
			// empty name and so null.
			name = name.substring(0, dot);
		}
		return name.length() == 0 ? null : name;
	}

	/**
	 * @return 空白字符：空格、制表、换行，以及全角空格和不换行空格
	 */
	public static boolean isSpace(char c) {
		// Character.isWhitespace excludes non-breaking spaces such as U+00A0, hence the explicit
		// test.
		return Character.isWhitespace(c) || c == '\u3000' || c == '\u00A0';
	}
}
