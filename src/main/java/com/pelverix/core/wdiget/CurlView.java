/*
 * Writes a page's text lines to the debug log, one per item, each prefixed with the item's
 * showable index.
 */
package com.pelverix.core.wdiget;

import com.core.sdk.core.Logger;
import com.pelverix.core.PageInfo;

import reader.page.PageItem;

/**
 * 翻页视图的调试输出
 */
public class CurlView {

    /**
     * 把一页的各行打到日志里
     */
    public static void logPageInfoText(String tag, PageInfo pageInfo) {
        // A null page logs a marker line and returns before the loop reads its items.
        if (pageInfo == null) {
            Logger.d(tag, "page: null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (PageItem item : pageInfo.getItems()) {
            sb.append(item.getShowableIndex()).append(':').append(item.getContent()).append('\n');
        }
        Logger.d(tag, "page " + pageInfo.getChapterTitle() + "\n" + sb);
    }
}
