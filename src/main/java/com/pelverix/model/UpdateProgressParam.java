/*
 * ORMLite row keyed by id that links a user to a book; the class has no accessors, so the ORM sets
 * and reads the fields.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 待同步的阅读进度，存于表 _update_progress_param
 */
@DatabaseTable(tableName = "_update_progress_param")
public class UpdateProgressParam implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "id", id = true)
	private String id;

	@DatabaseField(columnName = "user_id")
	private String userId;

	@DatabaseField(columnName = "book_id")
	private String bookId;
}
