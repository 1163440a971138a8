package com.pelverix.model;

import java.io.Serializable;

/**
 * 书中的一段文字的位置：起止段（showable）与段内字符，所在章节，以及它所在页面的开始处。
 * 用作笔记、划线、朗读的句子，也用来记住一页的起止
 */
public class Note implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String rid;

	private int startShowableIndex;

	private int startIndexOfShowable;

	private int endShowableIndex;

	private int endIndexOfShowable;

	private int chapterIndex;

	private int pageStartShowableIndex;

	private int pageStartIndexOfShowable;

	/**
	 * 1 笔记，2 划线，-1 不显示
	 */
	private int actionType;

	private String originalText;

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

	@Override
	public Note clone() {
		try {
			return (Note) super.clone();
		} catch (CloneNotSupportedException e) {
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
}
