/*
 * Stores notes and underlines through a lazily fetched ORMLite DAO, and lists one book's notes
 * oldest first, leaving out rows whose opState is 2.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.j256.ormlite.dao.Dao;
import com.pelverix.model.Note;

import java.util.List;
import java.util.UUID;

/**
 * 读书笔记（划线、批注）的存取
 */
@Singleton
public class BookNoteDao {

	@Inject
	DBHelper dbHelper;

	private Dao<Note, String> dao = null;

	/**
	 * 存一条笔记；新笔记先给一个 id
	 */
	public void saveOrUpdate(Note note) throws Exception {
		if (note.getRid() == null) {
			// A fresh random UUID makes createOrUpdate insert a new row instead of matching an
			// existing one.
			note.setRid(UUID.randomUUID().toString());
		}
		getDao().createOrUpdate(note);
	}

	/**
	 * @return 一本书没删的笔记与划线，按加的先后
	 */
	public List<Note> getNotes(String bookId) throws Exception {
		return getDao().queryBuilder().orderBy("createTime", true).where().eq("bookId", bookId).and().ne("opState", 2).query();
	}

	private Dao<Note, String> getDao() throws Exception {
		if (dao == null) {
			dao = dbHelper.getDao(Note.class);
		}
		return dao;
	}
}
