/*
 * Checked exception that keeps the failing chapter's index together with a message. The underlying
 * error stays reachable through getCause.
 */
package exceptions;

/**
 * 一章没能分页（取不到章节内容或内容不能排版）
 */
public class PaginationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int chapterIndex;

    public PaginationException(int chapterIndex, String message, Throwable cause) {
        super(message, cause);
        this.chapterIndex = chapterIndex;
    }

    /**
     * @return 出错的章节序号
     */
    public int getChapterIndex() {
        return chapterIndex;
    }
}
