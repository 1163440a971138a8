/*
 * Clears the known special books by delegating to BookSyncUtil.reset.
 */
package com.pelverix.task.specialbook;

import com.pelverix.task.BookSyncUtil;

/**
 * 特殊书：账户在服务器上的书（由书架同步取回，见 BookSyncUtil）
 */
public class SpecialBookUtil {

    /**
     * 重新同步之前忘掉已知的特殊书
     */
    public static void reset() {
        BookSyncUtil.reset();
    }
}
