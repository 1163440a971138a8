/*
 * Reads and writes Book rows through an ORMLite DAO that is fetched from the injected DBHelper on
 * first use. The listing queries sort by downloadTime, newest first. The Wi-Fi queries find
 * imported books whose stored bookURL lies in the Wi-Fi upload directory, and they read the file
 * name and size from the file system.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.Book;
import com.j256.ormlite.dao.Dao;

import java.util.List;

/**
 * 书架上的书（表 _book）
 */
@Singleton
public class BookDao {

	@Inject
	DBHelper dbHelper;

	/**
	 * Null until the first getDao call; after that the cached DAO is reused by each query.
	 */
	Dao<Book, String> dao = null;

	/**
	 * @return 没有这本书时为 null
	 */
	public Book getBook(String bookID) throws Exception {
		if (bookID == null) {
			return null;
		}
		// queryForId returns null when no row has this id.
		return getDao().queryForId(bookID);
	}

	public void saveBook(Book book) throws Exception {
		// Inserts when the id is new, and otherwise updates the existing row.
		getDao().createOrUpdate(book);
	}

	/**
	 * @return 书架上的书，最近加入的在前
	 */
	public List<Book> getBookListByDownload() throws Exception {
		return getDao().queryBuilder().orderBy("downloadTime", false).query();
	}

	private Dao<Book, String> getDao() throws Exception {
		if (this.dao == null) {
			this.dao = this.dbHelper.getDao(Book.class);
		}
		return this.dao;
	}

	/**
	 * @return 分组里的书（0 为书架根目录），最近加入的在前
	 */
	public List<Book> getBookListByGroup(int groupId) throws Exception {
		return getDao().queryBuilder().orderBy("downloadTime", false).where().eq("groupId", groupId).query();
	}

	/**
	 * 把书移入分组
	 *
	 * @return 移动的本数
	 */
	public int moveBooks(List<String> bookIds, int groupId) throws Exception {
		// An empty list returns before the query is built, so no UPDATE with an empty IN list is
		// sent.
		if (bookIds == null || bookIds.isEmpty()) {
			return 0;
		}
		com.j256.ormlite.stmt.UpdateBuilder<Book, String> ub = getDao().updateBuilder();
		// A single UPDATE sets groupId on each row whose bookID is in the list; ids with no row
		// are not counted.
		ub.updateColumnValue("groupId", groupId).where().in("bookID", bookIds);
		return ub.update();
	}

	/**
	 * @return 删掉的本数
	 */
	public int deleteBooks(List<String> bookIds) throws Exception {
		if (bookIds == null || bookIds.isEmpty()) {
			return 0;
		}
		return getDao().deleteIds(bookIds);
	}

	/**
	 * 通过WiFi传上来的书（导入的书，文件在WiFi上传目录里）：每本给出 name（文件名）、title、size
	 */
	public List<java.util.Map<String, String>> getBookListByWifiUpload() throws Exception {
		List<java.util.Map<String, String>> result = new java.util.ArrayList<java.util.Map<String, String>>();
		for (Book b : getDao().queryBuilder().orderBy("downloadTime", false).where().eq("bookFrom", Book.FROM_IMPORT)
				.and().like("bookURL", com.pelverix.util.AnalyticsUtil.getWifiUploadDir() + "%").query()) {
			java.io.File f = new java.io.File(b.getBookURL());
			java.util.Map<String, String> m = new java.util.HashMap<String, String>();
			m.put("name", f.getName());
			m.put("title", b.getBookTitle());
			// File.length gives 0 when the file no longer exists, so a deleted upload is listed
			// with size 0.
			m.put("size", String.valueOf(f.length()));
			result.add(m);
		}
		return result;
	}

	/**
	 * @param fileName WiFi上传的文件名
	 * @return 由这个文件导入的书，没有时为 null
	 */
	public Book getBookByWifiAndTitle(String fileName) throws Exception {
		// Matches only when bookURL was stored as exactly this absolute path.
		String path = new java.io.File(com.pelverix.util.AnalyticsUtil.getWifiUploadDir(), fileName).getAbsolutePath();
		return getDao().queryBuilder().where().eq("bookFrom", Book.FROM_IMPORT).and().eq("bookURL", path).queryForFirst();
	}
}
