/*
 * Checked exception with a fixed message. It carries the chapter to buy as an untyped Object, so
 * callers cast it to the type they expect.
 */
package exceptions;

/**
 * 要读的章节需要购买（服务器不给正文）
 */
public class ChapterNeedBuyException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Object chapterData;

    public ChapterNeedBuyException(Object chapterData) {
        super("chapter need buy");
        this.chapterData = chapterData;
    }

    /**
     * @return 需要购买的章节
     */
    public Object getChapterData() {
        return chapterData;
    }
}
