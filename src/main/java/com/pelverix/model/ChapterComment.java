/*
 * Read-only comment on a chapter: the writer's nickname and the text, with getters only.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 章节的一条评论
 */
public class ChapterComment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 写评论的人（昵称）
	 */
	private String user;

	private String content;

	public String getUser() {
		return user;
	}

	public String getContent() {
		return content;
	}
}
