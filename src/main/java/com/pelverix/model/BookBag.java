/*
 * ORMLite row for a shelf folder whose id the database assigns on insert, so a BookBag built with
 * the name-only constructor has groupId 0 until saved.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.AdapterData;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 书架上的分组（书籍目录），存于表 _book_group；书通过 Book.groupId 归入分组，0 为书架根目录
 */
@DatabaseTable(tableName = "_book_group")
public class BookBag implements AdapterData, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * generatedId lets the database choose this on insert, and ORMLite writes the chosen value
	 * back into the object after create.
	 */
	@DatabaseField(columnName = "groupId", generatedId = true)
	private int groupId;

	@DatabaseField(columnName = "groupName")
	private String groupName;

	/**
	 * 来自书单时书单的id
	 */
	@DatabaseField(columnName = "tagId")
	private String tagId;

	/**
	 * 建立时间，分组按它排列
	 */
	@DatabaseField(columnName = "createTime")
	private long createTime;

	/**
	 * No-argument constructor that ORMLite needs to build objects for rows read from the table.
	 */
	public BookBag() {
	}

	public BookBag(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Sets the id directly, for a folder whose id is already known.
	 */
	public BookBag(int groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * 复制一份，改动副本不影响本对象
	 */
	public BookBag cloneSlef() {
		// Copies all four fields; each is a primitive or an immutable String, so the copy shares
		// no mutable state with this object.
		BookBag b = new BookBag(groupId, groupName);
		b.tagId = tagId;
		b.createTime = createTime;
		return b;
	}
}
