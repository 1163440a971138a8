/*
 * Checked exception whose message is the missing path after the fixed prefix "book file not found:
 * ".
 */
package exceptions;

/**
 * 书的文件不在了
 */
public class BookFileNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public BookFileNotFoundException(String path) {
        super("book file not found: " + path);
    }
}
