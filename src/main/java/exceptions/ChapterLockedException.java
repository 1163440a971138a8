/*
 * Checked exception that keeps the locked chapter's index both as a field and in its message. For
 * example, index 5 gives "chapter locked: 5".
 */
package exceptions;

/**
 * 整本购买的书，章节未解锁
 */
public class ChapterLockedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int chapterIndex;

    public ChapterLockedException(int chapterIndex) {
        super("chapter locked: " + chapterIndex);
        this.chapterIndex = chapterIndex;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }
}
