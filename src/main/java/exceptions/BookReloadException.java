/*
 * Checked exception that carries only the message the caller gives, and no cause.
 */
package exceptions;

/**
 * 书的内容变了（如章节目录更新），要在当前位置重新打开
 */
public class BookReloadException extends Exception {

    private static final long serialVersionUID = 1L;

    public BookReloadException(String message) {
        super(message);
    }
}
