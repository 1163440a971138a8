/*
 * Converts each BookInfo into a Book through toBook, in list order, and wraps the list in a
 * BookList. When books is null or empty, the returned BookList is new and setBooks is never
 * called.
 */
package app.data.model;

import ads.BookList;
import com.pelverix.model.Book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookListResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookInfo> books;

    public BookList toLstBook() {
        BookList lstBook = new BookList();
        if (books != null && books.size() > 0) {
            List<Book> books2 = new ArrayList<Book>();
            for (BookInfo oBookInfo : books) {
                books2.add(oBookInfo.toBook());
            }
            lstBook.setBooks(books2);
        }
        return lstBook;
    }
}
