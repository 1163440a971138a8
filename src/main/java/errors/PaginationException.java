package errors;

/**
 * 分页（排版某一章）失败
 */
public class PaginationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int chapterIndex;

    public PaginationException(int chapterIndex, String message) {
        super(message);
        this.chapterIndex = chapterIndex;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }
}
