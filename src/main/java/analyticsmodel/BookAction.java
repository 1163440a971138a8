/*
 * Its constant's name() is the value BookActionRecorder sends as "book_action".
 */
package analyticsmodel;

/**
 * 对一本书的行为（统计用）
 */
public enum BookAction {
    Read
}
