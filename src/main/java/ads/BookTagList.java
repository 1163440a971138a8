/*
 * Wraps a list of BookTag sections, each of which can produce a TagCard through getTempCard.
 */
package ads;

import java.io.Serializable;
import java.util.List;

public class BookTagList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookTag> bookTags;

    public List<BookTag> getBookTags() {
        return bookTags;
    }
}
