/*
 * Holds a book id, key and title, and toNewKeyModel copies all three into a new BookKey; getKey
 * returns the key as stored.
 */
package app.data.model;

import com.pelverix.model.BookKey;

import java.io.Serializable;

public class BookKeyInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String bookId, key, bookTitle;

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	public BookKey toNewKeyModel() {
		BookKey oldBookKey = new BookKey();
		oldBookKey.setBookID(bookId);
		oldBookKey.setKey(this.key);
		oldBookKey.setBookTitle(bookTitle);
		return oldBookKey;
	}
}
