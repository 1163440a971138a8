/*
 * Holds one tag section's layout code, data source code and book list, and turns itself into a
 * TagCard on request.
 */
package ads;

import com.pelverix.model.BookItem;
import com.pelverix.model.TagCard;

import java.io.Serializable;
import java.util.List;

public class BookTag implements Serializable {
    private static final long serialVersionUID = 1L;

    private int layout;
    private List<BookItem> books;
    private int tagDataSource;

    public int getLayout() {
        return layout;
    }

    public List<BookItem> getBooks() {
        return books;
    }

    public int getTagDataSource() {
        return tagDataSource;
    }

    /**
     * Builds a model BookTag that carries only layout and tagDataSource, not the book list, and
     * wraps it in a TagCard with the given title. Each call makes a new card and a new model
     * object.
     */
    public TagCard getTempCard(String tagTitle){
        com.pelverix.model.BookTag bookTag=new com.pelverix.model.BookTag();
        bookTag.setLayout(layout);
        bookTag.setTagDataSource(tagDataSource);
        return new TagCard(tagTitle,this.tagDataSource,bookTag);
    }
}
