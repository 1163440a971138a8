/*
 * Supplies the purchase-page widget with the book, its chapter count, chapters by list position,
 * and the position of the chapter that opened the page.
 */
package com.pelverix.core.signlebuy;

import com.pelverix.model.Book;
import com.pelverix.model.Chapter;

/**
 * 购买页控件要的数据
 */
public interface SignleBuyViewListener {

    /**
     * @return 打开购买页的那一章在列表中的位置
     */
    int getCurrentIndex();

    Chapter getChapter(int index);

    Book getBook();

    int getChapterCount();
}
