/*
 * Serializable holder for three BookCard lists (fixed, today's activity and more wonderful cards)
 * and an isEnd flag, all read back through getters with no setters.
 */
package ads;

import com.pelverix.model.BookCard;

import java.io.Serializable;
import java.util.List;

public class HomePageCards implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isEnd;

    private List<BookCard> fixedCards;

    private List<BookCard> todayActivityCards;

    private List<BookCard> moreWonderfulCards;

    /**
     * Returns the field as stored; nothing in this class assigns it, so it keeps Java's default of
     * false unless filled from outside.
     */
    public boolean isEnd(){
        return this.isEnd;
    }

    public List<BookCard> getFixedCards(){
        return this.fixedCards;
    }

    public List<BookCard> getTodayActivityCards(){
        return this.todayActivityCards;
    }

    public List<BookCard> getMoreWonderfulCards(){
        return this.moreWonderfulCards;
    }
}
