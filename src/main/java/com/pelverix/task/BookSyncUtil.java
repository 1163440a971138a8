/*
 * Keeps one process-wide synchronized set of book ids. addBookId ignores null, and clearBookIds
 * and reset both empty the whole set.
 */
package com.pelverix.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 书架同步：当前账户在服务器上的书的id
 */
public class BookSyncUtil {

    private static final Set<String> bookIds = Collections.synchronizedSet(new HashSet<String>());

    public static void clearBookIds() {
        bookIds.clear();
    }

    public static void addBookId(String bookId) {
        if (bookId != null) {
            bookIds.add(bookId);
        }
    }

    /**
     * 账户变了：忘掉上一个账户的书
     */
    public static void reset() {
        bookIds.clear();
    }
}
