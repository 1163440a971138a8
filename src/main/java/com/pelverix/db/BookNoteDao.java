package com.pelverix.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * 读书笔记（划线、批注）的存取
 */
@Singleton
public class BookNoteDao {

	@Inject
	DBHelper dbHelper;
}
