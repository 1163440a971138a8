/*
 * Checked exception that keeps the raw text that failed to convert. The conversion error is its
 * cause, and the cause's toString becomes the message.
 */
package exceptions;

/**
 * 返回数据无法转换
 */
public class DataConvertException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String sourceText;

    public DataConvertException(String sourceText, Throwable cause) {
        super(cause);
        this.sourceText = sourceText;
    }

    public String getSourceText() {
        return sourceText;
    }
}
