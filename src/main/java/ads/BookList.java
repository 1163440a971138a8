/*
 * Holds a list of Book objects; the getter and setter pass the list reference through without
 * copying it.
 */
package ads;

import com.pelverix.model.Book;

import java.io.Serializable;
import java.util.List;

public class BookList implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<Book> books;

    public List<Book> getBooks() {
        return books;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }
}
