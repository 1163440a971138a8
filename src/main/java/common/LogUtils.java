/*
 * Turns exceptions into text: either the full stack trace, printed into a string-backed writer, or
 * a short message that falls back to the class name when the message is null or empty.
 */
package common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具
 */
public class LogUtils {

    /**
     * 异常的完整堆栈，null 返回 null
     */
    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * @return 异常的说明；没有说明时为异常的类名
     */
    public static String getErrorMessage(Exception e) {
        if (e == null) {
            return "";
        }
        String msg = e.getMessage();
        return msg != null && msg.length() > 0 ? msg : e.getClass().getSimpleName();
    }
}
