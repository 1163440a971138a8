/*
 * ORMLite row in _book_note, keyed by the string rid, that marks a span of text by two (showable
 * index, character offset) pairs plus the chapter and the page-start pair. The book's id, title,
 * author, cover and origin are copied onto each row, and bookId is indexed for per-book lookups.
 * The position fields come only from the public constructor and have no setters, and everything
 * else is set afterwards. clone gives an independent copy.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 书中的一段文字的位置：起止段（showable）与段内字符，所在章节，以及它所在页面的开始处。
 * 用作笔记、划线、朗读的句子，也用来记住一页的起止
 */
@DatabaseTable(tableName = "_book_note")
public class Note implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primary key; the public constructor leaves it null, and only setRid assigns it.
	 */
	@DatabaseField(id = true)
	private String rid;

	/**
	 * Each position is a pair: first which showable, then the character offset inside it; the end
	 * pair follows the same scheme.
	 */
	@DatabaseField
	private int startShowableIndex;

	@DatabaseField
	private int startIndexOfShowable;

	@DatabaseField
	private int endShowableIndex;

	@DatabaseField
	private int endIndexOfShowable;

	@DatabaseField
	private int chapterIndex;

	@DatabaseField
	private int pageStartShowableIndex;

	@DatabaseField
	private int pageStartIndexOfShowable;

	/**
	 * 1 笔记，2 划线，-1 不显示
	 */
	@DatabaseField
	private int actionType;

	@DatabaseField
	private String originalText;

	/**
	 * 笔记里写的话（划线没有）
	 */
	@DatabaseField
	private String content;

	/**
	 * An index on bookId lets per-book queries avoid scanning every row.
	 */
	@DatabaseField(index = true)
	private String bookId;

	@DatabaseField
	private String bookTitle;

	@DatabaseField
	private String bookAuthor;

	@DatabaseField
	private String bookCoverUrl;

	/**
	 * "1" 书城的书，"0" 其它
	 */
	@DatabaseField
	private String bookFrom;

	/**
	 * 0 新加或改过，2 已删除（行还留着）
	 */
	@DatabaseField
	private int opState;

	@DatabaseField
	private long createTime;

	@DatabaseField
	private long lastModifyTime;

	/**
	 * No-argument constructor for ORMLite, which creates objects this way before it fills their
	 * fields from a row.
	 */
	Note() {
	}

	/**
	 * Sets only the seven position fields; rid, texts, book details, opState and times stay null
	 * or 0 until their setters run.
	 */
	public Note(int startShowableIndex, int startIndexOfShowable, int endShowableIndex, int endIndexOfShowable,
				int chapterIndex, int pageStartShowableIndex, int pageStartIndexOfShowable) {
		this.startShowableIndex = startShowableIndex;
		this.startIndexOfShowable = startIndexOfShowable;
		this.endShowableIndex = endShowableIndex;
		this.endIndexOfShowable = endIndexOfShowable;
		this.chapterIndex = chapterIndex;
		this.pageStartShowableIndex = pageStartShowableIndex;
		this.pageStartIndexOfShowable = pageStartIndexOfShowable;
	}

	/**
	 * Field-by-field copy through Object.clone; every field is a primitive or an immutable String,
	 * so changing the copy never affects the original.
	 */
	@Override
	public Note clone() {
		try {
			return (Note) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while Note implements Cloneable; rethrown unchecked so callers need no
			// catch.
			throw new IllegalStateException(e);
		}
	}

	public String getRid() {
		return rid;
	}

	public int getStartShowableIndex() {
		return startShowableIndex;
	}

	public int getStartIndexOfShowable() {
		return startIndexOfShowable;
	}

	public int getEndShowableIndex() {
		return endShowableIndex;
	}

	public int getEndIndexOfShowable() {
		return endIndexOfShowable;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public int getPageStartShowableIndex() {
		return pageStartShowableIndex;
	}

	public int getPageStartIndexOfShowable() {
		return pageStartIndexOfShowable;
	}

	public int getActionType() {
		return actionType;
	}

	public String getOriginalText() {
		return originalText;
	}

	public void setOriginalText(String originalText) {
		this.originalText = originalText;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public void setBookCoverUrl(String bookCoverUrl) {
		this.bookCoverUrl = bookCoverUrl;
	}

	public void setBookFrom(String bookFrom) {
		this.bookFrom = bookFrom;
	}

	public int getOpState() {
		return opState;
	}

	public void setOpState(int opState) {
		this.opState = opState;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * Only written here; this class has no getter for lastModifyTime.
	 */
	public void setLastModifyTime(long lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}
}
