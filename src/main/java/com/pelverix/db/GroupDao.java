/*
 * Keeps the feed-area table and a static in-memory map keyed by book id in step, so the static
 * lookups answer without touching the database. queryAll reloads the map from the table and
 * attaches each entry's shelf Book. saveOrUpdate and deleteById write the table first and update
 * the map only after that call returns. Every GroupDao instance shares the map, and it reflects
 * only changes made through these methods.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.j256.ormlite.dao.Dao;
import com.pelverix.model.Book;
import com.pelverix.model.BookFeed;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 养肥区（表 _book_feed）；读写时同时更新按书id存的内存副本
 */
@Singleton
public class GroupDao {

	/**
	 * 养肥区各项的内存副本，键为书id
	 */
	private static final Map<String, BookFeed> allMap = new ConcurrentHashMap<String, BookFeed>();

	@Inject
	DBHelper dbHelper;

	private Dao<BookFeed, String> dao = null;

	/**
	 * @return 养肥区的全部项，各带上书架上的书（书已不在时为null）
	 */
	public List<BookFeed> queryAll() throws Exception {
		List<BookFeed> list = getDao().queryForAll();
		Dao<Book, String> bookDao = dbHelper.getDao(Book.class);
		// Cleared only after queryForAll has returned, so a failed read leaves the old map, and
		// rows gone from the table also leave the map.
		allMap.clear();
		for (BookFeed feed : list) {
			feed.setBook(bookDao.queryForId(feed.getBookId()));
			allMap.put(feed.getBookId(), feed);
		}
		return list;
	}

	public void saveOrUpdate(BookFeed bookFeed) throws Exception {
		getDao().createOrUpdate(bookFeed);
		allMap.put(bookFeed.getBookId(), bookFeed);
	}

	public void deleteById(String bookId) throws Exception {
		getDao().deleteById(bookId);
		allMap.remove(bookId);
	}

	public static Map<String, BookFeed> getAllMap() {
		return allMap;
	}

	public static BookFeed getBookFeedById(String bookId) {
		return bookId == null ? null : allMap.get(bookId);
	}

	private Dao<BookFeed, String> getDao() throws Exception {
		if (this.dao == null) {
			this.dao = this.dbHelper.getDao(BookFeed.class);
		}
		return this.dao;
	}
}
