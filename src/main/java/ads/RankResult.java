/*
 * Holds a list of BookInfo entries and a rankLand LandInfo value, both exposed read-only with no
 * setters.
 */
package ads;

import com.pelverix.model.LandInfo;
import app.data.model.BookInfo;

import java.io.Serializable;
import java.util.List;

public class RankResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookInfo> books;
    private LandInfo rankLand;

    public List<BookInfo> getBooks() {
        return books;
    }

    public LandInfo getRankLand() {
        return rankLand;
    }
}
