/*
 * Serializable reading request with a book id, channel, chapter index and hobby id, readable only
 * through getters.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ReadParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;

    private String channel;

    /**
     * Stays -1 unless set otherwise, which no member here does.
     */
    private int chapterIndex = -1;

    private int hobbyId;

    public String getBookId() {
        return bookId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public String getChannel() {
        return channel;
    }

    public int getHobbyId() {
        return hobbyId;
    }
}
