/*
 * Book-club entry whose id, text, cover and type are fixed at construction; only the cartoon flag
 * can change later, and it starts false.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 书友圈里的一本书
 */
public class BookClubInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String bookId;

    private final String desc;

    private final String title;

    private final String coverUrl;

    private final int type;

    /**
     * Not a constructor argument, so callers set it after building the entry.
     */
    private boolean cartoon;

    public BookClubInfo(String bookId, String desc, String title, String coverUrl, int type) {
        this.bookId = bookId;
        this.desc = desc;
        this.title = title;
        this.coverUrl = coverUrl;
        this.type = type;
    }

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCartoon() {
        return cartoon;
    }

    public void setCartoon(boolean cartoon) {
        this.cartoon = cartoon;
    }
}
