package com.pelverix.core;

/**
 * 阅读内容的处理者（阅读界面）：分页、取章节内容时出的错交给它
 */
public interface NoteHandler {

	/**
	 * @return 已处理时为 true
	 */
	boolean onException(Throwable throwable);
}
