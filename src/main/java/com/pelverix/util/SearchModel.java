/*
 * Holds search hits as immutable pairs of chapter index and offset inside the chapter.
 */
package com.pelverix.util;

import java.io.Serializable;

/**
 * 书内搜索
 */
public class SearchModel {

    /**
     * 一条搜索结果：所在章节与章内位置
     */
    public static class SearchResultItem implements Serializable {

        /**
         * A fixed version id keeps serialized items readable while the class does not change its
         * fields.
         */
        private static final long serialVersionUID = 1L;

        private final int chapterIndex;

        private final int offset;

        public SearchResultItem(int chapterIndex, int offset) {
            this.chapterIndex = chapterIndex;
            this.offset = offset;
        }

        public int getChapterIndex() {
            return chapterIndex;
        }

        public int getOffset() {
            return offset;
        }
    }
}
