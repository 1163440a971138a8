/*
 * ORMLite row keyed by a string id in its own table; the id has a getter but no setter, so the ORM
 * fills it when a row is read.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 短文章记录，存于表 _short_essay_record
 */
@DatabaseTable(tableName = "_short_essay_record")
public class ShortEssayRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "id", id = true)
	private String id;

	public String getId() {
		return id;
	}
}
