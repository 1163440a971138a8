/*
 * Tracks, in one process-wide synchronized set, which book ids are being bought. setBuying adds or
 * removes an id, and isBuying answers false for a null id.
 */
package com.pelverix.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 正在购买的书（购买进行中时单章购买用简单的购买页）
 */
public class BuyStateTask {

    private static final Set<String> buying = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 记下一本书开始或结束购买
     */
    public static void setBuying(String bookId, boolean isBuying) {
        if (isBuying) {
            buying.add(bookId);
        } else {
            buying.remove(bookId);
        }
    }

    /**
     * @return 这本书正在购买
     */
    public static boolean isBuying(String bookId) {
        return bookId != null && buying.contains(bookId);
    }
}
